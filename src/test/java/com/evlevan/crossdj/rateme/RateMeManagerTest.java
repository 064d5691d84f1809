/*
 * Robolectric tests of when RateMeManager shows its rating dialog and what its answers do. They
 * seed the counters and times it keeps in its own preferences file. They then run it either
 * through the main activity's start or by calling run on a bare Activity, moving stored times back
 * to pass each wait. The dialog's buttons are found by ids that reuse style resources.
 */
package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.evlevan.crossdj.CrossDJActivity;
import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateMeManagerTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences mPrefs;

    @Before
    public void prefs() {
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences(RateMeManager.PREF.NAME, 0);
    }

    /**
     * Registers com.android.vending with the shadow package manager; before this, run records no
     * launch at all, as the second test shows.
     */
    private static void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
    }

    /** The rate-me dialog among those shown, or null. */
    private static Dialog rateMeDialog() {
        // Shown dialogs stay in this list after closing, so only one still showing counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.style.Widget_AppCompat_Light_PopupMenu_Overflow) != null) return dialog;
        }
        return null;
    }

    @Test
    public void thirdLaunchADayAfterTheFirstAsksAndRateNowOpensThePlayStore() {
        installPlayStore();
        // Two stored launches plus this start make the third, with the first launch a day back.
        mPrefs.edit().putInt(RateMeManager.PREF.TOTAL_LAUNCH_COUNT, 2)
                .putLong(RateMeManager.PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, System.currentTimeMillis() - DAY).commit();
        CrossDJActivity main = Robolectric.setupActivity(CrossDJActivity.class);

        Dialog dialog = rateMeDialog();
        // This answer closes the dialog, opens the market page of the app's own package and sets
        // PREF_DONT_SHOW_AGAIN.
        dialog.findViewById(R.style.Widget_AppCompat_Light_PopupMenu_Overflow).performClick();
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
        assertTrue(mPrefs.getBoolean("PREF_DONT_SHOW_AGAIN", false));
    }

    @Test
    public void asksOnlyWhenDueAndLaterOrNeverAnswer() {
        Activity host = Robolectric.setupActivity(Activity.class);
        RateMeManager rateMe = new RateMeManager(host);
        rateMe.run();
        assertEquals(0, mPrefs.getInt(RateMeManager.PREF.TOTAL_LAUNCH_COUNT, 0));

        installPlayStore();
        // Three more runs while the first launch is recent bring no dialog.
        rateMe.run();
        rateMe.run();
        rateMe.run();
        assertNull(rateMeDialog());

        long now = System.currentTimeMillis();
        mPrefs.edit().putLong(RateMeManager.PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, now - DAY).commit();
        rateMe.run();
        Dialog dialog = rateMeDialog();
        // After this answer ten runs stay quiet, but a last prompt three days back asks again.
        dialog.findViewById(R.style.Widget_AppCompat_Light_Spinner_DropDown_ActionBar).performClick();
        assertFalse(dialog.isShowing());

        for (int i = 0; i < 10; i++) rateMe.run();
        assertNull(rateMeDialog());
        mPrefs.edit().putLong(RateMeManager.PREF.TIME_OF_LAST_PROMPT, now - 3 * DAY).commit();
        rateMe.run();
        dialog = rateMeDialog();
        // This answer starts nothing. Afterwards, even a last prompt 30 days back with 50 launches
        // since brings no dialog.
        dialog.findViewById(R.style.Widget_AppCompat_Light_SearchView).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());

        mPrefs.edit().putLong(RateMeManager.PREF.TIME_OF_LAST_PROMPT, now - 30 * DAY).putInt(RateMeManager.PREF.LAUNCHES_SINCE_LAST_PROMPT, 50).commit();
        rateMe.run();
        assertNull(rateMeDialog());
    }
}
