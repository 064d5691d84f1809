/*
 * Sells and tracks in-app items through IabHelper, keeping each item's ownership flag and price in
 * the static inAppInformation map that every instance shares. The constructor starts asynchronous
 * setup, and a successful setup chains into an inventory query whose listener updates ownership
 * and notifies registered listeners. buyInapp launches the purchase flow, and the activity must
 * pass its results to handleActivityResult so that mPurchaseFinishedListener receives them. Owning
 * full_features, or the gift preference being set, marks every item owned. Call release last,
 * because it leaves the helper null.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.utils.iabTools.IabResult;
import com.evlevan.crossdj.utils.iabTools.Inventory;
import com.evlevan.crossdj.utils.iabTools.Purchase;
import com.evlevan.crossdj.utils.iabTools.SkuDetails;
import com.remixlive.crossdjvirtual.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppBillingManager {
	public static final String SKU_FULL_FEATURES = "full_features";
	public static final String SKU_KEY_LOCK = "key_lock";

	public static final String SKU_UNLIMITED_TRACKS = "unlimited_tracks";
	public static final String SKU_SAMPLER = "sampler";
	public static final String SKU_AUTOMIX = "automix";
	public static final String SKU_ADVANCED_AUDIO = "advanced_audio";
	public static final String SKU_FX_BEAT_PACK = "fx_pack_beat";
	public static final String SKU_FX_MORPH_PACK = "fx_pack_morphing";
	public static final String SKU_FX_ESSENTIAL_PACK = "fx_pack_delayfilter";
	public static final String SKU_RECORD = "unlimited_record";

	/**
	 * When true, isPackPurchased reports every item as owned and setup failures are not logged;
	 * nothing in this class assigns it.
	 */
	public static boolean FULL_APP = false;
	/**
	 * Starts true, so buyInapp is allowed before the asynchronous setup reports. It becomes false
	 * when setup fails or throws, and true again when setup succeeds.
	 */
	public static boolean IS_SUPPORTED = true;
	/**
	 * LinkedHashMap keeps the static block's insertion order, so getInAppDetailsSync returns
	 * full_features first and key_lock last. Each key equals its InAppDesc's sku.
	 */
	public static final Map<String, InAppDesc> inAppInformation = new LinkedHashMap<String, InAppDesc>();

	static {
		//Type of in-app :
		//SKU,  TitleTextID,  DescTextID, DrawableID Inapp, DrawableID picto, DrawableID Popup
		inAppInformation.put(SKU_FULL_FEATURES ,new InAppDesc     (SKU_FULL_FEATURES , R.string.store_inapp_all_features_title    , R.string.store_inapp_all_features_desc  , R.drawable.abc_textfield_search_default_mtrl_alpha  ,0  ,R.drawable.popup_full_features));
		inAppInformation.put(SKU_UNLIMITED_TRACKS,new InAppDesc   (SKU_UNLIMITED_TRACKS ,R.string.store_inapp_collection_title   , R.string.store_inapp_collection_desc  , R.drawable.inapp_collection  ,R.drawable.picto_collection  ,R.drawable.popup_full_collection));
		inAppInformation.put(SKU_SAMPLER,         new InAppDesc         (SKU_SAMPLER,         R.string.store_inapp_sampler_title       , R.string.store_inapp_sampler_desc       , R.drawable.com_facebook_button_icon_blue, R.drawable.picto_inapp_sampler  ,R.drawable.popup_sampler));
		inAppInformation.put(SKU_RECORD,          new InAppDesc          (SKU_RECORD,          R.string.store_inapp_record_title        , R.string.store_inapp_record_desc        , R.drawable.inapp_record                   , R.drawable.picto_record  ,R.drawable.popup_record));
		inAppInformation.put(SKU_FX_ESSENTIAL_PACK, new InAppDesc(SKU_FX_ESSENTIAL_PACK, R.string.store_inapp_essential_fx_title  , R.string.store_inapp_essential_fx_desc  , R.drawable.com_facebook_auth_dialog_background, com.facebook.ads.R.drawable.exo_controls_play,R.drawable.popup_essential_fx));
		inAppInformation.put(SKU_FX_BEAT_PACK,    new InAppDesc    (SKU_FX_BEAT_PACK   , R.string.store_inapp_beat_fx_title         , R.string.store_inapp_beat_fx_desc       , R.drawable.abc_vector_test                , R.drawable.picto_beats_fx,R.drawable.popup_beat_fx));
		inAppInformation.put(SKU_FX_MORPH_PACK,   new InAppDesc      (SKU_FX_MORPH_PACK  , R.string.store_inapp_morph_fx_title        , R.string.store_inapp_morph_fx_desc      , R.drawable.com_facebook_auth_dialog_header_background, com.facebook.R.drawable.messenger_bubble_large_blue,R.drawable.popup_morph_fx));
		inAppInformation.put(SKU_AUTOMIX,         new InAppDesc         (SKU_AUTOMIX        , R.string.store_inapp_automix_title      , R.string.store_inapp_automix_desc       , R.drawable.abc_textfield_search_material  , R.drawable.picto_automix,R.drawable.popup_automix));
		inAppInformation.put(SKU_ADVANCED_AUDIO,  new InAppDesc  (SKU_ADVANCED_AUDIO , R.string.store_inapp_advanced_audio_title     , R.string.store_inapp_advanced_audio_desc, R.drawable.abc_textfield_search_activated_mtrl_alpha   , R.drawable.picto_advanced_audio,R.drawable.popup_advanced_audio));
		inAppInformation.put(SKU_KEY_LOCK,        new InAppDesc        (SKU_KEY_LOCK       , R.string.store_inapp_keylock_title    , R.string.store_inapp_keylock_desc  , R.drawable.com_facebook_auth_dialog_cancel_background  , R.drawable.picto_inapp_keylock,R.drawable.popup_keylock));

	}

	/**
	 * When this default-preference flag is true, retrieveUserInApp marks every item owned and
	 * buyInapp refuses to start a purchase.
	 */
	public static final String PREF_GIFT_VERSION = "gift_version";

	// Debug tag, for logging
	static final String TAG = "InAppBilling";
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 11111;
	private Context applicationContext;
	/**
	 * The constructor uses these pieces once. It reverses the two StringBuilders in place, so they
	 * no longer hold their initial text afterwards.
	 */
	private StringBuilder firstKeyPart = new StringBuilder("QACOAAFEQAB0w9G");
	private String middleKeyPart = "PJCigQQn0puub0lhNnoMVyUj0S++";
	private StringBuilder lastKeyPart = new StringBuilder("gpAEQACKgCBIIMA8");

	/**
	 * A HashSet holds each listener at most once and does not guarantee the order in which
	 * listeners are notified.
	 */
	Set<InAppBillingListener> inAppBillingListeners = new HashSet<InAppBillingListener>();
	private boolean mDebugLog = false;


	public InAppBillingManager(Context context){
		applicationContext = context;

		// The order of steps fixes the result. Both reversed pieces are appended first, and the
		// insert at index 1 comes after them; it only shifts characters and leaves the appended
		// tail intact.
		StringBuilder sb = new StringBuilder("MIjANBgkqhki");
		sb.append(firstKeyPart.reverse().toString());
		sb.append(lastKeyPart.reverse().toString());
		sb.insert(1, "IIB");
		sb.append("YXeoAaWxXYnmx3zcE8obrE3oVdXD/jIeG9HVHFdYHpfJlimuM9rEuYLqO7ejvytro+");
		sb.append(middleKeyPart);
		sb.append("224fCZ1hgv+/YujYvFK3KdbfGzJnVMj367LH6KrTNS+CeJfhaHjnYJf2hlOvCy1ZVabVw3Pfsxfy1n0N5nuEQIjj0sp4Z9PL1F0YHDpr2OtTIQQFTsdb992vpO9eWHVdWTpihB8rq0qG7x9NogiAxngdHrsoKZcYNF6T31KkeVohLDbNYSWuiqvrkT4URrLUNbeVUA7G73BFBQfLEYvanBQXYyJ9Uvtxy4pnEuO0e8wNY/VQrvOO2QIDAQAB");

		// The assembled string becomes IabHelper's key argument, and later helper calls all go
		// through this one mHelper.
		mHelper = new IabHelper(applicationContext, sb.toString());


		// disable debug logging of the helper
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		try {
			// The callback runs later. On success it sets IS_SUPPORTED and queries inventory; on
			// failure it only clears IS_SUPPORTED, so ownership keeps its current values.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug("Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						if (!FULL_APP)
							Log.w(TAG, "Problem setting up in-app billing: " + result);
						IS_SUPPORTED = false;
						return;
					}
					else{
						IS_SUPPORTED = true;

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						logDebug("Setup successful. Querying inventory.");
						// false skips SKU details, so this path updates ownership only; prices are
						// filled by getInAppDetailsSync.
						mHelper.queryInventoryAsync(false, mGotInventoryListener);
					}
				}
			});
		} catch (Exception e) {
			// This catches only exceptions thrown synchronously by startSetup; failures reported
			// through the callback are handled above.
			IS_SUPPORTED = false;
			if (!FULL_APP)
				Log.w(TAG, "Problem setting up in-app billing");
		}
	}

	/**
	 * The sku must be a key of inAppInformation: for any other sku, get returns null and, unless
	 * FULL_APP is true, this throws NullPointerException.
	 */
	public static boolean isPackPurchased(String sku){
		return FULL_APP || inAppInformation.get(sku).isOwnedByUser();
	}

	/**
	 * Runs a blocking query with details for every map key, then updates ownership and prices. Any
	 * exception is only printed, so the list still comes back with the entries' earlier state. The
	 * list is new, but its InAppDesc objects are the shared map values.
	 */
	public  List<InAppDesc> getInAppDetailsSync(){
		try {
			List<String> skus = new ArrayList<>(inAppInformation.keySet());
			Inventory inventory = mHelper.queryInventory(true, skus, null);
			// Do we have the premium upgrade?
			Purchase fullPurchase = inventory.getPurchase(SKU_FULL_FEATURES);
			InAppDesc inAppDesc = inAppInformation.get(SKU_FULL_FEATURES);
			inAppDesc.setOwnedByUser(fullPurchase != null && verifyDeveloperPayload(fullPurchase));
			logDebug(inAppDesc.getSku() + " is " + (inAppDesc.isOwnedByUser()?"Purchased":"NOT Purchased"));
			// full_features ownership is decided first because retrieveUserInApp uses it to choose
			// between marking everything owned and checking each purchase.
			retrieveUserInApp(inventory, inAppDesc);
			for (Map.Entry<String, InAppDesc> entry : inAppInformation.entrySet()) {
				SkuDetails skuDetails = inventory.getSkuDetails(entry.getKey());
				// An sku the store returns no details for keeps its previous price.
				if (skuDetails != null) {
					InAppDesc v = entry.getValue();
					v.setInAppPrice(skuDetails.getPrice());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new LinkedList<InAppDesc>(inAppInformation.values());
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");
			// On failure a toast is shown and every ownership flag is left as it was.
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			logDebug("Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase fullPurchase = inventory.getPurchase(SKU_FULL_FEATURES);
			InAppDesc inAppDesc = inAppInformation.get(SKU_FULL_FEATURES);
			inAppDesc.setOwnedByUser(fullPurchase != null && verifyDeveloperPayload(fullPurchase) );
			retrieveUserInApp(inventory, inAppDesc);
		}
	};

	/**
	 * Example: with no gift flag, full_features not owned, and only a sampler purchase in the
	 * inventory, sampler becomes owned and listeners get one call for it, while the other nine are
	 * set not owned. With full_features owned, all ten are set owned and each listener gets ten
	 * calls.
	 */
	private void retrieveUserInApp(Inventory inventory, InAppDesc inAppDesc) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		boolean gift = mPrefs.getBoolean(PREF_GIFT_VERSION, false);

		if (inAppDesc.isOwnedByUser() || gift) {
			SharedPreferences.Editor edit = mPrefs.edit();
			// commit writes synchronously, so the popup flag is stored before the listeners run.
			edit.putBoolean("show_popup", false);
			edit.commit();
			for (Map.Entry<String, InAppDesc> entry : inAppInformation.entrySet()) {
				InAppDesc v = entry.getValue();
				v.setOwnedByUser(true);
				logDebug(v.getSku()+" is "+(v.isOwnedByUser()?"Purchased":"NOT Purchased") );
				for (InAppBillingListener inAppBillingListener : inAppBillingListeners) {
					inAppBillingListener.onSuccessTransaction(v.getSku());
				}
			}
		} else {

			// This branch also clears the flag of any item with no purchase in the inventory,
			// including one set owned earlier.
			for (Map.Entry<String, InAppDesc> entry : inAppInformation.entrySet()) {
				Purchase purchase = inventory.getPurchase(entry.getKey() );
				InAppDesc v = entry.getValue();
				v.setOwnedByUser(purchase != null && verifyDeveloperPayload(purchase) );
				logDebug(v.getSku()+" is "+(v.isOwnedByUser()?"Purchased":"NOT Purchased") );
				if (v.isOwnedByUser()) {
					for (InAppBillingListener inAppBillingListener : inAppBillingListeners) {
						inAppBillingListener.onSuccessTransaction(v.getSku());
					}
				}
			}
		}
	}

	// We're being destroyed. It's important to dispose of the helper here!
	public void release(){
		// Dispose of the billing service, freeing up memory
		if (mHelper != null) mHelper.dispose();
		// After this, mHelper is null, so handleActivityResult, and manageBillingResult for code
		// 7, would throw NullPointerException.
		mHelper = null;
	}

	// The helper object
	private IabHelper mHelper;

	/**
	 * Does nothing while mDebugLog is false, the only value this class gives it.
	 */
	void logDebug(String msg) {
		if (mDebugLog) logDebug(msg);
	}

	/**
	 * Listener notified for every in-app item that is purchased or owned by the user.
	 */
	public interface InAppBillingListener {
		void onSuccessTransaction(String sku);
	}

	/**
	 * Registering the same listener twice has no extra effect, so it is still called once per
	 * notified sku.
	 */
	public void registerInAppBillingListener(InAppBillingListener listener) {
		this.inAppBillingListeners.add(listener);
	}

	public void unRegisterInAppBillingListener(InAppBillingListener listener) {
		this.inAppBillingListeners.remove(listener);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Steps run in this order: a failed result is mapped to a message by response code, then
		// the payload is checked, then purchase is checked for null, and only then is the sku
		// looked up.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				manageBillingResult(result.getResponse());
				return;
			}
			if(!verifyDeveloperPayload(purchase)){
				alert("Error purchasing. Authenticity verification failed.");
				return;
			}

			if(purchase == null){
				Log.e(TAG, "Error while purchasing.");
				return;
			}

			// An sku missing from the map leaves every ownership flag unchanged and shows an error
			// toast.
			InAppDesc inAppDesc = inAppInformation.get(purchase.getSku());
			if (inAppDesc != null) {
				logDebug("Purchase successful.");
				alert("Purchase successful");
				inAppDesc.setOwnedByUser(true);
				for (InAppBillingListener inAppBillingListener : inAppBillingListeners) {
					inAppBillingListener.onSuccessTransaction(purchase.getSku());
				}

				// When the full pack is bought, listeners are called once above for full_features
				// and then again for all ten entries, so they get two calls for full_features.
				if (SKU_FULL_FEATURES.equals(inAppDesc.getSku()) ) {
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putBoolean("show_popup", false);
					edit.commit();
					for (Map.Entry<String, InAppDesc> entry : inAppInformation.entrySet()) {
						InAppDesc v = entry.getValue();
						v.setOwnedByUser(true);
						for (InAppBillingListener inAppBillingListener : inAppBillingListeners) {
							inAppBillingListener.onSuccessTransaction(v.getSku());
						}
					}
				}
			}
			else{
				Log.e(TAG, "Error while purchasing.");
				complain("There was an error during purchase.\nPlease try again later");
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		// The developer payload is not checked: every purchase is accepted.
		return true;
	}

	/**
	 * A null activity or sku, or billing marked unsupported, ends with a toast and no purchase.
	 * With the gift flag set, or full_features already bought, it re-queries inventory to refresh
	 * ownership instead of buying. An exception in those checks is printed and the purchase still
	 * starts.
	 */
	public void buyInapp(String sku, Activity act) {
		if (act == null || sku == null){
			alert("There was an error during billing process");
		}
		else if (!IS_SUPPORTED ){
			alert("Billing Service is not available.");
		}
		else {
			try {
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				boolean gift = mPrefs.getBoolean(PREF_GIFT_VERSION, false);
				if (gift) {
					alert("Your version is already complete, no need to purchase this in-app");
					mHelper.queryInventoryAsync(false, mGotInventoryListener);

					return;
				}
				else if(mHelper.checkInAppBought(act, SKU_FULL_FEATURES)){
					alert("Value pack is already purchased, no need to purchase this in-app");
					mHelper.queryInventoryAsync(false, mGotInventoryListener);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// A null payload is passed; verifyDeveloperPayload never reads the payload, so
				// this has no effect on acceptance.
				String developerPayload = null;

				mHelper.launchPurchaseFlow(act, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
			} catch (Exception iabe) {
				iabe.printStackTrace();
				alert("There was an error during billing process");
			}
		}
	}

	/**
	 * Example: code 1 (user canceled) shows nothing, while code 7 shows a toast and re-queries
	 * inventory so the already-owned item gets marked owned through mGotInventoryListener.
	 * Unlisted codes get the generic error message.
	 */
	public void manageBillingResult(int billingResponse) {
		switch (billingResponse) {
			case -1005: // purchase cancelled from the helper
			case 0: // ok
			case 1: // user canceled
				break;
			case 3: // billing unavailable
			case 5: // developer error
			case 6: // error
			case 8: // item not owned
				alert("There was an error during purchase.\nPlease try again later");
				break;
			case 4: // item unavailable
				alert("There was an error during purchase.\nThe item is not available.");
				break;
			//Occurs when the Google Service has detected that a product is already owned by the provided account.
			case 7:
				alert("You already have purchased this item.");
				mHelper.queryInventoryAsync(false, mGotInventoryListener);
				break;
			default:
				alert("There was an error during purchase.\nPlease try again later");
				break;
		}
	}

	/**
	 * The activity must forward its onActivityResult here so the flow started with RC_REQUEST
	 * reaches mPurchaseFinishedListener. The helper's boolean result is returned unchanged.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	void complain(String message) {
		alert(message);
	}

	void alert(String message) {
		// Uses the application context saved by the constructor, so the toast does not depend on a
		// particular activity.
		Toast.makeText(applicationContext,message, Toast.LENGTH_LONG).show();
	}
}
