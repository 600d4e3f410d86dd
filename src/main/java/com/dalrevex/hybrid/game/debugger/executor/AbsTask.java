/*
 * Runs doInBackground on whatever thread calls run(), then posts the result to the main looper.
 * onPostExecute therefore always runs later on the UI thread, and it does nothing unless a
 * subclass overrides it.
 */
package com.dalrevex.hybrid.game.debugger.executor;

import android.os.Handler;
import android.os.Looper;

public abstract class AbsTask<T> implements Runnable{
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());


    protected abstract T doInBackground();

    protected void onPostExecute(T result){
    }


    @Override
    public final void run() {
        final T result = doInBackground();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });

    }
}
