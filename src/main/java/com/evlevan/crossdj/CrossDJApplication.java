package com.evlevan.crossdj;

import android.app.Application;

/**
 * The process-wide singletons: the audio engine, billing, automix, the remote media services and
 * each deck's state (0 empty, 1 analysing, 2 ready). They exist before any screen inflates.
 */
public class CrossDJApplication extends Application {

    public static CrossInstanceAbstraction cross;
    public static CrossDJActivity mainActivity;
    public static InAppBillingManager iabManager;
    public static RemoteMediaServices remoteMediaServices;
    public static int[] deckStateFlags = new int[2];

    public AutomixEngine automixEngine;

    @Override
    public void onCreate() {
        super.onCreate();
        cross = new CrossNativeInterface(this);
        iabManager = new InAppBillingManager(this);
        automixEngine = new AutomixEngine(this);
        remoteMediaServices = new RemoteMediaServices(this);
    }
}
