package com.evlevan.crossdj.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

/**
 * Asks the billing service, off the main thread, for every pack with its price and whether the
 * user owns it.
 */
public class InAppLoader extends AsyncTaskLoader<List<InAppDesc>> {

    private List<InAppDesc> mInApps;

    public InAppLoader(Context context) {
        super(context);
    }

    @Override
    public List<InAppDesc> loadInBackground() {
        return CrossDJApplication.iabManager.getInAppDetailsSync();
    }

    @Override
    public void deliverResult(List<InAppDesc> inApps) {
        mInApps = inApps;
        if (isStarted()) {
            super.deliverResult(inApps);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mInApps != null) {
            deliverResult(mInApps);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
