/*
 * Resets the game fragment's update UI: it queues the toast, dialog and online-update runnables on
 * the UI thread, each built with false, and clears updateRunning.
 */
package game.debugger.ui;

public class UiUpdateRunnable implements Runnable {

    public final UiCallback host;

    public UiUpdateRunnable(UiCallback fragment) {
        host = fragment;
    }

    /**
     * The host must be a GameFragment attached to an activity, or the casts and getActivity calls
     * fail; updateRunning is cleared on the calling thread, before the third runnable is queued.
     */
    @Override
    public void run() {
        ((GameFragment)host).getActivity().runOnUiThread(new ShowToastRunnable((GameFragment)host, false));
        ((GameFragment)host).getActivity().runOnUiThread(new ShowDialogRunnable((GameFragment)host, false));
        ((GameFragment)host).updateRunning = false;
        ((GameFragment)host).getActivity().runOnUiThread(new OnlineUpdateUpdater((GameFragment)host, false));
    }
}
