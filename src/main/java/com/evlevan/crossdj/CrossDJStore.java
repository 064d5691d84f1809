/*
 * Shows a list of in-app purchase items and buys the one the user taps. onCreate finds the
 * progress and list containers and starts loader 0, which hides the list until the items arrive.
 * It also shows a dialog that finishes the screen when billing is unsupported, wires the close
 * button and the adapter, and sizes the item images once after the first layout. onLoadFinished
 * fills the adapter and shows the list. A tapped item's SKU goes to the shared billing manager,
 * which also gets first claim on activity results; a claimed result redraws the list.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.ImageResizer;

import java.util.List;

public class CrossDJStore extends ListActivity implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {

    /**
     * The two containers that setListShown swaps between; they are nulled in onDestroy, which
     * makes later setListShown calls do nothing.
     */
    private LinearLayout mProgressContainer = null;
    private FrameLayout mListContainer = null;
    /**
     * Starts as true so that the first setListShown(false, false) from onCreateLoader gets past
     * the unchanged-state check and shows the progress container.
     */
    private boolean mListShown = true;
    private InAppArrayAdapter mAdapter = null;

    private ImageResizer mImageResizer;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abc_alert_dialog_material);

        mProgressContainer = (LinearLayout) findViewById(com.facebook.R.dimen.abc_search_view_preferred_width);
        mListContainer = (FrameLayout) findViewById(com.facebook.R.dimen.abc_seekbar_track_background_height_material);

        // For a fresh loader this calls onCreateLoader, which switches to the progress view before
        // loading starts.
        getLoaderManager().initLoader(0, null, this);

        // When billing is unsupported, dismissing the dialog (by its button or otherwise) finishes
        // the activity, and a null dialog finishes it at once; the setup below still runs in both
        // cases.
        if (!InAppBillingManager.IS_SUPPORTED) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Billing Service Unavailable");
            dialogBuilder.setMessage("Google Play Store service seems to be unavailable for the moment.\nPlease put your Wi-Fi on, and try to get the most recent version of Google Play Store.");
            dialogBuilder.setNeutralButton(com.remixlive.crossdjvirtual.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog billingUnavailableDialog = dialogBuilder.create();
            if (billingUnavailableDialog != null) {
                billingUnavailableDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CrossDJStore.this.finish();
                    }
                });
                billingUnavailableDialog.show();
            } else
                finish();
        }

        Button close = (Button) findViewById(com.facebook.R.dimen.abc_search_view_preferred_height);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new InAppArrayAdapter(this, com.remixlive.crossdjvirtual.R.layout.list_inapp);

        setListAdapter(mAdapter);
        mImageResizer = new ImageResizer(this, 0);
        mListView = (ListView) findViewById(android.R.id.list);
        // Runs once, after the first layout, because the list width is only known then. The
        // adapter gets the list width and a fixed pixel height. Only when it reports a change do
        // the resizer and the list get refreshed. The listener then removes itself so later
        // layouts do not repeat this.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int imageWidth = mListView.getWidth();
                int imageHeight = getResources().getDimensionPixelSize(com.facebook.R.style.Base_V12_Widget_AppCompat_EditText);
                if (mAdapter.setItemSizes(imageWidth, imageHeight)) {
                    mImageResizer.setImageSize(imageWidth, imageHeight);
                    mAdapter.notifyDataSetChanged();
                }
                mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int i, Bundle bundle) {

        // The progress view appears without animation while the loader works.
        setListShown(false, false);
        return new InAppLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<InAppDesc>> listLoader, List<InAppDesc> inAppDescs) {
        // A null result keeps whatever items the adapter already holds, but the list is still
        // shown, with animation.
        if (inAppDescs != null) {
            mAdapter.clear();
            mAdapter.addAll(inAppDescs);
        }

        setListShown(true, true);
    }

    /**
     * Nothing is cleared here, so the adapter keeps the last loaded items.
     */
    @Override
    public void onLoaderReset(Loader<List<InAppDesc>> listLoader) {

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // The tapped row's position maps straight to the adapter item, and its SKU starts the
        // purchase with this activity as host.
        InAppDesc inAppDesc = (InAppDesc) getListAdapter().getItem(position);

        CrossDJApplication.iabManager.buyInapp(inAppDesc.getSku(), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode,
                resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("cross", "onActivityResult handled by IABUtil.");
            // A result the billing manager handled may change purchase state, so the rows are
            // redrawn.
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Returns early when the containers are gone or the requested state is already shown. The
     * shown and hidden branches use the same two animations in swapped roles, so one view fades in
     * while the other fades out. Without animation, any running animation is cleared before the
     * visibility flips.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer == null || mListContainer == null)
            return;

        if (mListShown == shown)
            return;

        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, com.facebook.R.layout.abc_action_bar_up_container));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(this, com.facebook.R.layout.abc_action_bar_title_item));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, com.facebook.R.layout.abc_action_bar_title_item));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(this, com.facebook.R.layout.abc_action_bar_up_container));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void loadImage(int productResource, View imageView) {
        // The resource id is boxed to an Integer and used as the image key for the resizer.
        mImageResizer.loadImage(Integer.valueOf(productResource), imageView);
    }

    @Override
    public void onDestroy() {
        // Resets the flag to its initial value and drops the container references, so that
        // setListShown becomes a no-op after destruction.
        mListShown = true;
        mProgressContainer = null;
        mListContainer = null;
        super.onDestroy();
    }
}
