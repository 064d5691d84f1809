/*
 * Exercises the in-app store activity with billing answered by TestBilling. Before each test,
 * AsyncTask work is routed to a paused executor, so the store's loading sits idle until
 * finishBackgroundWork runs it and then drains the main looper; after each test the static
 * IS_SUPPORTED flag is restored and held work is dropped, since both outlive a single test.
 * openStore combines launch and that flush, while the listing test launches by hand to see the
 * screen before loading finishes.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.remixlive.crossdjvirtual.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossDJStoreTest {

    /** Holds the loader's background work until the test lets it run. */
    private final PausedExecutorService mBackground = new PausedExecutorService();

    @Before
    public void holdBackgroundWork() {
        // This must run before any activity is created, so that its AsyncTasks are queued on the
        // paused executor rather than run at once.
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    @After
    public void billingBack() {
        // IS_SUPPORTED is static and some tests clear it, so it is set back here for whatever test
        // runs next.
        InAppBillingManager.IS_SUPPORTED = true;
        mBackground.shutdownNow();
    }

    private CrossDJStore openStore() {
        CrossDJStore store = Robolectric.setupActivity(CrossDJStore.class);
        finishBackgroundWork();
        return store;
    }

    private void finishBackgroundWork() {
        // Background tasks run first, then the main looper is idled so the results they post back
        // to the UI thread are applied before the test looks.
        mBackground.runAll();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Rows are found by SKU so tests don't depend on list order; an SKU absent from the adapter
     * fails the test with that SKU as the message.
     */
    private static int positionOf(CrossDJStore store, String sku) {
        ListAdapter adapter = store.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((InAppDesc) adapter.getItem(i)).getSku().equals(sku)) return i;
        }
        throw new AssertionError(sku);
    }

    @Test
    public void listsEveryPackAfterItsProgressView() {
        // Marking the sampler paid before launch makes it the one owned row checked in the loop.
        TestBilling.markPaid(InAppBillingManager.SKU_SAMPLER);
        CrossDJStore store = Robolectric.setupActivity(CrossDJStore.class);
        View progress = store.findViewById(com.facebook.R.dimen.abc_search_view_preferred_width);
        View list = store.findViewById(com.facebook.R.dimen.abc_seekbar_track_background_height_material);
        // Before the flush the progress view shows and the list is hidden; once loading has run
        // they swap.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        finishBackgroundWork();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter adapter = store.getListAdapter();
        assertEquals(InAppBillingManager.inAppInformation.size(), adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            InAppDesc pack = (InAppDesc) adapter.getItem(i);
            // Building a row can queue more background work, so it is flushed before the row's
            // views are read.
            View row = adapter.getView(i, null, store.getListView());
            finishBackgroundWork();
            TextView title = (TextView) row.findViewById(R.id.inapp_title);
            TextView price = (TextView) row.findViewById(R.id.inapp_price);
            ImageView logo = (ImageView) row.findViewById(R.id.inapp_logo);
            assertEquals(Html.fromHtml(store.getString(pack.getInAppTitleResourceId())).toString(), title.getText().toString());
            assertFalse(((TextView) row.findViewById(R.id.inapp_description)).getText().toString().isEmpty());
            assertEquals(pack.getInAppLogoResourceId() != 0, logo.getDrawable() != null);
            assertNotNull(row.getBackground());
            // The owned row shows an empty price on a different background and is disabled so it
            // can't be bought again; every other row shows its price and is enabled.
            boolean owned = pack.getSku().equals(InAppBillingManager.SKU_SAMPLER);
            assertEquals(owned ? "" : pack.getInAppPrice(), price.getText().toString());
            assertEquals(owned ? com.facebook.R.drawable.com_facebook_button_background : com.facebook.R.drawable.abc_popup_background_mtrl_mult,
                    shadowOf(price.getBackground()).getCreatedFromResId());
            assertEquals(!owned, adapter.isEnabled(i));
        }
    }

    @Test
    public void tappingAPackStartsThePurchaseThatTheStandInCancels() {
        CrossDJStore store = openStore();
        shadowOf(store.getListView()).performItemClick(positionOf(store, InAppBillingManager.SKU_AUTOMIX));
        ShadowLooper.idleMainLooper();

        // The purchase attempt shows only in the first IabHelper log entry naming the SKU; no
        // toast appears, nothing is bought and the store stays open.
        assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains(InAppBillingManager.SKU_AUTOMIX));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(InAppBillingManager.isPackPurchased(InAppBillingManager.SKU_AUTOMIX));
        assertFalse(store.isFinishing());
    }

    @Test
    public void tappingAPackWithoutPurchaseFlowSaysWhy() {
        CrossDJStore store = openStore();
        // The flag is cleared after openStore, so the store opens normally and only the tap meets
        // unsupported billing.
        InAppBillingManager.IS_SUPPORTED = false;
        shadowOf(store.getListView()).performItemClick(positionOf(store, InAppBillingManager.SKU_RECORD));
        assertEquals("Billing Service is not available.", ShadowToast.getTextOfLatestToast());

        // the value pack was bought on another device of the account
        InAppBillingManager.IS_SUPPORTED = true;
        // Owning the full-features pack makes every pack count as purchased, so the tap gets a
        // toast instead of a purchase request and IabHelper logs nothing.
        TestBilling.markPaid(InAppBillingManager.SKU_FULL_FEATURES);
        shadowOf(store.getListView()).performItemClick(positionOf(store, InAppBillingManager.SKU_RECORD));
        ShadowLooper.idleMainLooper();
        assertEquals("Value pack is already purchased, no need to purchase this in-app", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());
        for (String sku : InAppBillingManager.inAppInformation.keySet()) {
            assertTrue(sku, InAppBillingManager.isPackPurchased(sku));
        }
    }

    @Test
    public void closeFinishesTheStore() {
        CrossDJStore store = openStore();
        store.findViewById(com.facebook.R.dimen.abc_search_view_preferred_height).performClick();
        assertTrue(store.isFinishing());
    }

    @Test
    public void billingUnavailableSaysSoAndClosesTheStore() {
        // The main looper is idled before the flag is cleared, so anything already queued runs
        // while billing is still reported as supported.
        ShadowLooper.idleMainLooper();
        InAppBillingManager.IS_SUPPORTED = false;
        CrossDJStore store = openStore();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Billing Service Unavailable", shadowOf(dialog).getTitle().toString());
        assertFalse(store.isFinishing());

        // The dialog alone does not finish the store; only its neutral button does.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(store.isFinishing());
    }
}
