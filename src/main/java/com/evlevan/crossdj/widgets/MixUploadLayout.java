/*
 * Upload percentages are kept per file and per service in a static map shared by all rows, beside
 * a static set of the rows now attached to a window. setProgress records a value and then
 * refreshes every attached row bound to that file. setFilePath refreshes one row when it is bound.
 * showProgress goes through every remote service, hides the child tagged with that service's name
 * when no percent is recorded, and otherwise fills in its bar and text.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.RemoteMediaServices;
import com.remixlive.crossdjvirtual.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Row of a recorded mix in My Mixes. Its upload rows, tagged with the service names, show the
 * progress ShareFragment reports for the row's file; a service not uploaded to stays hidden.
 */
public class MixUploadLayout extends RelativeLayout {

    /** Percent sent (-1 failed) by file path, then by service name, for as long as the app runs. */
    private static final Map<String, Map<String, Integer>> sProgress = new HashMap<>();
    /**
     * Only attached rows get pushed updates. Any row reads the map again whenever setFilePath is
     * called.
     */
    private static final Set<MixUploadLayout> sAttached = new HashSet<>();

    private String mFilePath;

    public MixUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The file's inner map is created on the first report, and a later report for the same service
     * replaces the earlier percent.
     */
    public static void setProgress(String filePath, String serviceName, int percent) {
        if (!sProgress.containsKey(filePath))
            sProgress.put(filePath, new HashMap<String, Integer>());
        sProgress.get(filePath).put(serviceName, percent);
        for (MixUploadLayout layout : sAttached) {
            if (filePath.equals(layout.mFilePath))
                layout.showProgress();
        }
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
        showProgress();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the set holds only rows currently on
        // screen.
        sAttached.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        sAttached.remove(this);
        super.onDetachedFromWindow();
    }

    private void showProgress() {
        // Null when the file has no reports, in which case every service row is hidden.
        Map<String, Integer> progress = sProgress.get(mFilePath);
        for (RemoteMediaServices.RemoteServices service : RemoteMediaServices.RemoteServices.values()) {
            String name = CrossDJApplication.remoteMediaServices.getServiceName(service);
            // Each service needs a child tagged with its name, since the row is used without a
            // null check.
            View row = findViewWithTag(name);
            Integer percent = progress != null ? progress.get(name) : null;
            row.setVisibility(percent == null ? GONE : VISIBLE);
            // A percent of -1 gives an empty bar and "name: upload failed", 100 gives "name:
            // uploaded", and 42 gives "name: 42 %".
            if (percent != null) {
                ((ProgressBar) row.findViewById(R.id.share_upload_bar)).setProgress(Math.max(percent, 0));
                ((TextView) row.findViewById(R.id.share_upload_text)).setText(name + (percent < 0 ? ": upload failed"
                        : percent == 100 ? ": uploaded" : ": " + percent + " %"));
            }
        }
    }
}
