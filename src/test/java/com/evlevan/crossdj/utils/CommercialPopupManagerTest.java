/*
 * Robolectric tests of the pack offer popup. At the main screen's start it shows a dialog whose
 * picture is one of the pack pictures in InAppBillingManager.inAppInformation, and tapping that
 * picture closes it and opens CrossDJStore. When every SKU except SKU_KEY_LOCK and
 * SKU_FULL_FEATURES is owned, a CommercialPopupManager run on a bare Activity offers one of those
 * two, and its close button starts nothing.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommercialPopupManagerTest {

    /**
     * Returns the resource id the popup's picture drawable was made from, the same kind of value
     * getInAppPopupResourceId gives.
     */
    private static int offeredPicture(Dialog popup) {
        return shadowOf(((ImageView) popup.findViewById(R.id.store_popup_picture)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void popupAtStartOffersAPackAndOpensTheStore() {
        ShadowLooper.idleMainLooper();
        CrossDJActivity main = Robolectric.setupActivity(CrossDJActivity.class);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        Set<Integer> pictures = new HashSet<>();
        // Collects every pack's picture id so that any offered pack passes.
        for (InAppDesc pack : InAppBillingManager.inAppInformation.values()) {
            pictures.add(pack.getInAppPopupResourceId());
        }
        assertTrue(pictures.contains(offeredPicture(popup)));

        popup.findViewById(R.id.store_popup_picture).performClick();
        assertFalse(popup.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(CrossDJStore.class.getName(), store.getComponent().getClassName());
    }

    @Test
    public void popupOffersOnlyAPackNotOwnedAndCloseOnlyCloses() {
        // Ownership is marked before the looper idles and before any screen starts, as TestBilling
        // requires for the start-up inventory query.
        for (String sku : InAppBillingManager.inAppInformation.keySet()) {
            if (!sku.equals(InAppBillingManager.SKU_KEY_LOCK) && !sku.equals(InAppBillingManager.SKU_FULL_FEATURES)) {
                TestBilling.markPaid(sku);
            }
        }
        ShadowLooper.idleMainLooper();
        Activity host = Robolectric.setupActivity(Activity.class);
        new CommercialPopupManager(host).run();
        Dialog popup = ShadowDialog.getLatestDialog();
        int offered = offeredPicture(popup);
        // With every other SKU owned, either of the two remaining pictures is accepted.
        assertTrue(offered == InAppBillingManager.inAppInformation.get(InAppBillingManager.SKU_KEY_LOCK).getInAppPopupResourceId()
                || offered == InAppBillingManager.inAppInformation.get(InAppBillingManager.SKU_FULL_FEATURES).getInAppPopupResourceId());

        popup.findViewById(R.id.store_popup_close).performClick();
        assertFalse(popup.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
