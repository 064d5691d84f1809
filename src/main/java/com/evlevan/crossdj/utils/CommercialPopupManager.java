package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.InAppDesc;
import com.remixlive.crossdjvirtual.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Offers one pack the user does not own, picked at random, with its popup picture: tapping the
 * picture opens the store, Close only closes. The caller skips it in the full app and when the
 * pref show_popup is false.
 */
public class CommercialPopupManager {

    private final Activity mActivity;

    public CommercialPopupManager(Activity activity) {
        mActivity = activity;
    }

    public void run() {
        List<InAppDesc> offers = new ArrayList<InAppDesc>();
        for (InAppDesc inAppDesc : InAppBillingManager.inAppInformation.values()) {
            if (!inAppDesc.isOwnedByUser()) {
                offers.add(inAppDesc);
            }
        }
        if (offers.isEmpty()) {
            return;
        }
        InAppDesc offer = offers.get(new Random().nextInt(offers.size()));

        final Dialog popup = new Dialog(mActivity);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.commercial_popup);
        ImageView picture = (ImageView) popup.findViewById(R.id.store_popup_picture);
        picture.setImageResource(offer.getInAppPopupResourceId());
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                mActivity.startActivity(new Intent(mActivity, CrossDJStore.class));
            }
        });
        popup.findViewById(R.id.store_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.show();
    }
}
