package com.dalrevex.hybrid.game.debugger;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The secondary screens that are open, so that up can close them all at once.
 */
public class AppManager {
    public static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
