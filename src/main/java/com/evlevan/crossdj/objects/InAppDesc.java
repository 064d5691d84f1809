package com.evlevan.crossdj.objects;

/**
 * One pack of the store: its SKU, the string and drawable ids that show it, and what the billing
 * service last said of it (price, owned).
 */
public class InAppDesc {

    private final String mSku;
    private final int mTitleResId;
    private final int mDescResId;
    private final int mBackgroundResId;
    private final int mLogoResId;
    private final int mPopupResId;
    private String mInAppPrice;
    private boolean mOwnedByUser;

    /**
     * @param logoResId 0 when the pack has no logo
     */
    public InAppDesc(String sku, int titleResId, int descResId, int backgroundResId, int logoResId, int popupResId) {
        mSku = sku;
        mTitleResId = titleResId;
        mDescResId = descResId;
        mBackgroundResId = backgroundResId;
        mLogoResId = logoResId;
        mPopupResId = popupResId;
    }

    public String getSku() {
        return mSku;
    }

    public int getInAppTitleResourceId() {
        return mTitleResId;
    }

    public int getInAppDescResourceId() {
        return mDescResId;
    }

    public int getInAppBackgroundResourceId() {
        return mBackgroundResId;
    }

    public int getInAppLogoResourceId() {
        return mLogoResId;
    }

    public int getInAppPopupResourceId() {
        return mPopupResId;
    }

    public String getInAppPrice() {
        return mInAppPrice;
    }

    public void setInAppPrice(String inAppPrice) {
        mInAppPrice = inAppPrice;
    }

    public boolean isOwnedByUser() {
        return mOwnedByUser;
    }

    public void setOwnedByUser(boolean ownedByUser) {
        mOwnedByUser = ownedByUser;
    }
}
