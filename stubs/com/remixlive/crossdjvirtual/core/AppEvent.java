package com.remixlive.crossdjvirtual.core;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the analytics SDK: no analytics service here, an event is only logged. */
public class AppEvent {

    public static void onCreateMainActivity(Activity activity) {
        Log.i("AppEvent", "create " + activity.getClass().getSimpleName());
    }
}
