/*
 * Checks the billing gate from both sides. With no purchase restored, every SKU in
 * inAppInformation reports unpurchased and the record button on the More panel refuses to turn on,
 * logging its SKU under the IabHelper tag. With the full-features SKU marked paid, the restore run
 * on the main looper unlocks every pack.
 */
package com.evlevan.crossdj;

import android.preference.PreferenceManager;
import android.view.View;

import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {

    @Test
    public void atStartNothingIsRestoredAndEveryPackGateStaysClosed() {
        // Lets the start-up billing query answer before any pack is checked.
        ShadowLooper.idleMainLooper();
        for (String sku : InAppBillingManager.inAppInformation.keySet()) {
            assertFalse(sku, InAppBillingManager.isPackPurchased(sku));
        }

        CrossDJActivity main = Robolectric.setupActivity(CrossDJActivity.class);
        View record = main.mMoreView.findViewById(R.id.recordButtonId);
        // Without the record pack the click leaves the button unselected, and the first IabHelper
        // log line names SKU_RECORD.
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(record.isSelected());
        assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains(InAppBillingManager.SKU_RECORD));
    }

    @Test
    public void aPaidFullPackOpensEveryPackAndStopsThePopup() {
        TestBilling.markPaid(InAppBillingManager.SKU_FULL_FEATURES);
        final List<String> unlocked = new ArrayList<>();
        // Registered before the looper runs, so the listener receives each success callback of the
        // restore.
        CrossDJApplication.iabManager.registerInAppBillingListener(new InAppBillingManager.InAppBillingListener() {
            @Override
            public void onSuccessTransaction(String sku) {
                unlocked.add(sku);
            }
        });
        ShadowLooper.idleMainLooper();

        // One callback per SKU, in the key order of inAppInformation, shows that the full pack
        // opens every pack.
        assertEquals(new ArrayList<>(InAppBillingManager.inAppInformation.keySet()), unlocked);
        for (String sku : InAppBillingManager.inAppInformation.keySet()) {
            assertTrue(sku, InAppBillingManager.isPackPurchased(sku));
        }
        // The popup flag is switched off, so a fresh main screen shows no dialog.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("show_popup", true));
        Robolectric.setupActivity(CrossDJActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
