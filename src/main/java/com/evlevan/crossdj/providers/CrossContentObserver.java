package com.evlevan.crossdj.providers;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the device's audio library. It asks for a first synchronisation, then for one after
 * each change.
 */
public class CrossContentObserver extends ContentObserver {

    private boolean mShouldResync = true;

    public CrossContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        mShouldResync = true;
    }

    /** True once per change: the answer resets the flag. */
    public boolean shouldResync() {
        boolean resync = mShouldResync;
        mShouldResync = false;
        return resync;
    }
}
