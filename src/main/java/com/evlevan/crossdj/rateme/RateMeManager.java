package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.remixlive.crossdjvirtual.R;

/**
 * Decides on each run() call whether to show the rating dialog, from launch counts and timestamps
 * kept in the "cross_rating" preferences.
 */
public class RateMeManager {

    private static final String TAG = "CrossRating";
    private SharedPreferences mPreferences;
    private Activity mActivity;

    private int mMinLaunchesUntilInitialPrompt = 3;
    private int mMinDaysUntilInitialPrompt = 1;
    private int mMinLaunchesUntilNextPrompt = 10;
    private int mMinDaysUntilNextPrompt = 3;
    /**
     * When true, counting and prompting go on even if no Play Store is found.
     */
    private Boolean mRunWithoutPlayStore = false;

    public RateMeManager(Activity activity) {
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);
    }

    /**
     * Also clears DONT_SHOW_AGAIN, so prompting starts over as on a first launch.
     */
    public void resetData() {
        mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE).edit().clear().commit();
        Log.d(TAG, "Cleared RateMeMaybe shared preferences.");
    }

    /*
     * Shows the rate me dialog.
     */
    private void showDialog() {

        final Dialog rateMeDialog = new Dialog(mActivity);
        rateMeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateMeDialog.setContentView(R.layout.rate_me);
        rateMeDialog.setCanceledOnTouchOutside(false);
        rateMeDialog.show();

        // Each button runs its handler before dismissing the dialog.
        Button rateNowBtn = (Button) rateMeDialog.findViewById(R.style.Widget_AppCompat_Light_PopupMenu_Overflow);
        rateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNow();
                rateMeDialog.dismiss();
            }
        });


        Button dontAskBtn = (Button) rateMeDialog.findViewById(R.style.Widget_AppCompat_Light_SearchView);
        dontAskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNever();
                rateMeDialog.dismiss();
            }
        });

        Button laterBtn = (Button) rateMeDialog.findViewById(R.style.Widget_AppCompat_Light_Spinner_DropDown_ActionBar);
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLater();
                rateMeDialog.dismiss();
            }
        });
    }

    /**
     * Force show the rate me dialog.
     */
    public void forceShow() {
        showDialog();
    }

    public void run() {

        // If the user has declined to be prompted, we're done.
        if (mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false)) {
            return;
        }

        // If there is no Google Play Store installed, we're done
        if (!isPlayStoreInstalled()) {
            Log.d(TAG, "No Play Store installed on device.");
            // Returning here also skips the counter updates, so these launches are not counted.
            if (!mRunWithoutPlayStore)
                return;
        }

        SharedPreferences.Editor editor = mPreferences.edit();

        // Increment launch counters.
        long totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF.TOTAL_LAUNCH_COUNT, (int) totalLaunchCount);

        // Get date of first launch.
        long timeOfLaunch = System.currentTimeMillis();
        long timeOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        // 0 means "never recorded"; the first run stores now, so the day threshold counts from
        // this launch.
        if (timeOfFirstLaunch == 0) {
            timeOfFirstLaunch = timeOfLaunch;
            editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfFirstLaunch);
        }

        // Get date of last prompt.
        long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

        // Increment the launch counter since the last prompt.
        int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
        editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

        // If it is within the right time-frame since the very first launch, show the dialog
        if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt && timeOfLaunch - timeOfFirstLaunch >= (mMinDaysUntilInitialPrompt * 24L * 60 * 60 * 1000)) {

            // A last-prompt time of 0 means never prompted, so only the initial thresholds apply.
            // After that it needs 10 launches and 259,200,000 ms (3 days) since the last prompt.
            if (timeOfLastPrompt == 0
                    || (launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt && timeOfLaunch - timeOfLastPrompt >= (mMinDaysUntilNextPrompt * 24L * 60 * 60 * 1000))) {

                // Save last prompt time and reset launch count.
                editor.putLong(PREF.TIME_OF_LAST_PROMPT, timeOfLaunch);
                editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);

                // Show dialog.
                showDialog();
            }
        }
        // A single commit writes the counters and any prompt reset together; the early returns
        // above write nothing.
        editor.commit();
    }

    /**
     * Handle when user defines not to be shown the Dialog again
     */
    public void handleNever() {
        mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).commit();
    }

    /**
     * Handle when user defines to be  reminded later
     * Doing nothing...
     */
    public void handleLater() {
    }

    /**
     * Handle when the user defines to go to PlayStore and give us a rating
     */
    public void handleNow() {
        // Set our preference to never show this dialog again since we are passing it on to the play store.
        mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).commit();

        // Open the play store with our app specified
        try {
            // DONT_SHOW_AGAIN is already stored, so the dialog stays off even if no app handles
            // the market: link and the toast is shown.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
        }
    }

    private Boolean isPlayStoreInstalled() {
        PackageManager packMan = mActivity.getPackageManager();
        Boolean installed;
        try {
            // NameNotFoundException means the package is not installed.
            packMan.getApplicationInfo("com.android.vending", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    static class PREF {
        public static final String NAME = "cross_rating";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
        private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";

    }
}
