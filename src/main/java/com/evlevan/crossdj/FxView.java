/*
 * Builds one player's effect panel. It has a touch pad that switches the audio engine's effect on
 * and sends its X/Y position, a collapsible list for choosing the effect, and a hold toggle that
 * keeps the effect on after the finger lifts. setPlayerIdx wires the child views, fills and sorts
 * the shared static effect list, and mirrors the layout for the second player. It must run before
 * the view is attached, because onAttachedToWindow reads the list and adapter it sets. Attaching
 * registers engine callbacks and the adapter as a billing listener, detaching removes them, and
 * hold state and list position survive through FxSavedState.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements DynamicTutoView.TutoForFxListener {

    public FxView(Context context, AttributeSet attrs, int defStyle) {
        // State saving is switched on here so that onSaveInstanceState and onRestoreInstanceState
        // below are called for this view.
        super(context, attrs, defStyle);
        setSaveEnabled(true);
    }

    public FxView( Context context ) {
        this( context, null );
    }

    public FxView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * One entry of the effect list: the name shown, the purchase pack it belongs to (null for a
     * free effect), its index in the engine's effect array, and its display order.
     */
    private static class FxStruct implements Comparable<FxStruct> {
        String mFxName;
        String mSkuFxPack;
        int mNativeFxIndex;
        int mGuiFxIndex;

        public FxStruct(String fxName, String skuFxPack, int fxIndex, int guiFxIndex) {
            mFxName = fxName;
            mSkuFxPack = skuFxPack;
            mNativeFxIndex = fxIndex;
            mGuiFxIndex = guiFxIndex;
        }

        public boolean isPurchased() {
            // A null pack means the effect is always available; otherwise the answer comes from
            // the billing manager each time, so it changes as soon as a pack is bought.
            return mSkuFxPack == null ? true : InAppBillingManager.isPackPurchased(mSkuFxPack);
        }

        @Override
        public String toString() {
            return mFxName;
        }

        /**
         * Sorts every purchased effect ahead of every locked one, then by display index. For
         * example, free Low-Pass (display index 1) comes before locked Bi-Filter (display index
         * 0); if both are purchased, Bi-Filter comes first because 0 - 1 = -1.
         */
        @Override
        public int compareTo(FxStruct otherFx) {
            if (isPurchased()) {
                if (!otherFx.isPurchased())
                    return -1;
            } else if (otherFx.isPurchased()) {
                return 1;
            }
            return mGuiFxIndex - otherFx.mGuiFxIndex;
        }
    }
    /**
     * Static, so both players' panels share one list and one sort order; it is filled once by
     * initFxList and re-sorted in place by setPlayerIdx and after purchases.
     */
    private static List<FxStruct> fxList = null;

    /**
     * 0 maps to engine target FX_A, and any other value maps to FX_B.
     */
    int playerIdx = 0;

    private ListView fxListView;
    private FxArrayAdapter mFxAdapter;
    private TextView toggleFxList;

    /**
     * Position in the sorted fxList, not the engine's effect index; mNativeFxIndex of that entry
     * is what is sent to the engine.
     */
    private int selectedFxPosition;
    /**
     * Being constant true, initFxList always adds the pack-locked effects to the name table.
     */
    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;

    /**
     * Undoes both registrations made in onAttachedToWindow, so the engine and billing manager stop
     * calling into a view that is gone.
     */
    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(mFxAdapter);
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // Pushes the panel's current choice to the engine on every attach; fxList and
        // selectedFxPosition must already be set by setPlayerIdx.
        CrossDJApplication.cross.selectFx(playerIdx,fxList.get(selectedFxPosition).mNativeFxIndex);
        toggleFxList = (TextView) findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
        registerNativeListeners();
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.registerInAppBillingListener(mFxAdapter);
        }

    }

    /**
     * Must pick the same target and the same pad view as registerNativeListeners, or the earlier
     * registrations stay in place.
     */
    protected void unRegisterNativeListeners(){
        CrossInstanceAbstraction.CBTarget fxTarget;
        if (playerIdx == 0)
            fxTarget = CrossInstanceAbstraction.CBTarget.FX_A;
        else
            fxTarget = CrossInstanceAbstraction.CBTarget.FX_B;
        FxSurfaceView fxSurfaceView = ((FxSurfaceView) findViewById(com.facebook.R.dimen.notification_action_icon_size));
        CrossDJApplication.cross.unRegisterListener(fxTarget,fxSurfaceView);
        CrossDJApplication.cross.unRegisterListener(fxTarget,this);

    }

    protected void registerNativeListeners(){
        CrossInstanceAbstraction.CBTarget fxTarget;
        if (playerIdx == 0)
            fxTarget = CrossInstanceAbstraction.CBTarget.FX_A;
        else
            fxTarget = CrossInstanceAbstraction.CBTarget.FX_B;
        FxSurfaceView fxSurfaceView = ((FxSurfaceView) findViewById(com.facebook.R.dimen.notification_action_icon_size));
        // Each call names an engine property, the Java class path and method to invoke, and its
        // JNI descriptor: "([FI)V" is a float array plus an int, "(I)V" a single int, both
        // returning void. The pad receives position and enabled state, and this view receives the
        // selected effect.
        CrossDJApplication.cross.registerListener(fxTarget,"xy", "widgets/FxSurfaceView", "positionListener", "([FI)V",fxSurfaceView);
        CrossDJApplication.cross.registerListener(fxTarget,"selected_fx", "FxView", "selectedFxListener", "(I)V",this);
        CrossDJApplication.cross.registerListener(fxTarget,"fx_enabled", "widgets/FxSurfaceView", "fxEnabledListener", "(I)V",fxSurfaceView);
    }

    /**
     * Only the hold flag and list position are saved; the effect itself is not, and is re-sent to
     * the engine from the restored position on the next attach.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        FxSavedState ss = new FxSavedState(superState);
        ss.wasHoldOn = isHoldOn;
        ss.selectedFx = selectedFxPosition;
        return ss;
    }

    /**
     * Engine callback that receives an engine effect index. It scans the sorted list for the entry
     * with that index, because list position and engine index differ after sorting.
     */
    public void selectedFxListener(int fxIndex){
        for (int i = 0; i< fxList.size();i++) {
            FxStruct fxStruct = fxList.get(i);
            if (fxStruct.mNativeFxIndex == fxIndex) {
                final String fxName = fxStruct.mFxName;
                // The position is stored right away, but the views change only on the UI thread,
                // since the callback may arrive on another thread.
                selectedFxPosition = i;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    // selectedFxPosition is read when the runnable runs, while fxName was captured
                    // at match time.
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
                    }
                });
            }
        }
    }

    /**
     * Carries the hold flag and selected list position across recreation; the parent view state is
     * kept through getSuperState.
     */
    public static class FxSavedState extends BaseSavedState {
        boolean wasHoldOn;
        int selectedFx;

        public FxSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Writes the flag as 1 or 0 and then the position; the Parcel constructor must read them
         * back in this same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(wasHoldOn ? 1 : 0);
            dest.writeInt(selectedFx);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<FxSavedState> CREATOR =
                new Creator<FxSavedState>() {
                    @Override
                    public FxSavedState createFromParcel(Parcel in) {
                        return new FxSavedState(in);
                    }

                    @Override
                    public FxSavedState[] newArray(int size) {
                        return new FxSavedState[size];
                    }
                };

        /**
         * Used by CREATOR; reads fields in the order writeToParcel wrote them, so any nonzero int
         * becomes hold on.
         */
        private FxSavedState(Parcel in) {
            super(in);
            wasHoldOn = in.readInt() != 0;
            selectedFx = in.readInt();
        }
    }

    /**
     * A state that is not an FxSavedState is passed straight to the parent and nothing of this
     * panel is restored.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        //begin boilerplate code so parent classes can restore state
        if(!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // The parent must restore its own part first, before this class reads its fields.
        FxSavedState ss = (FxSavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        //end
        isHoldOn = ss.wasHoldOn;
        // The hold button's selected look and the list header text are brought in line with the
        // restored values; each view is looked up again and skipped when it is absent.
        selectedFxPosition = ss.selectedFx;
        View toggleHoldOn = findViewById(R.dimen.item_touch_helper_swipe_escape_max_velocity);
        if (toggleHoldOn != null)
            toggleHoldOn.setSelected(isHoldOn);
        ListView fxList = (ListView) findViewById(com.facebook.R.dimen.notification_action_text_size);
        if (fxList != null) {
            // The item is taken from the adapter at the saved position, so the shared list's
            // current sort order decides which effect name is shown.
            FxStruct fxStruct = (FxStruct) fxList.getAdapter().getItem(selectedFxPosition);
            if (fxStruct != null) {
                toggleFxList = (TextView) findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
                if (toggleFxList != null) {
                    toggleFxList.setText(fxStruct.mFxName);
                }
                ((FxArrayAdapter) fxList.getAdapter()).setCurrentPosition(selectedFxPosition);
            }
        }
    }

    /**
     * When true, lifting the finger from the pad leaves the effect active.
     */
    boolean isHoldOn = false;
    /**
     * True while a finger is down on the pad; the hold toggle reads it to decide whether to switch
     * the effect off at once.
     */
    boolean touched = false;


    /**
     * Does all wiring for one player: engine index for the control bar and pad, pad touch
     * handling, the effect list and its adapter, the list and hold toggles, mirrored layout for
     * player 1, and tutorial hooks for player 0.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        FxControlBar fxControlBar = (FxControlBar) findViewById(com.facebook.R.dimen.hint_pressed_alpha_material_light);
        fxControlBar.setPlayerIdx(playerIdx);
        final FxSurfaceView fxSurfaceView = (FxSurfaceView) findViewById(com.facebook.R.dimen.notification_action_icon_size);
        fxSurfaceView.setPlayerIdx(playerIdx);
        fxSurfaceView.setOnTouchListener(new OnTouchListener() {
            double propX, propY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch positions become fractions of the pad size and go to the engine with this
                // player's index.
                switch (event.getAction()) {
                    // ACTION_DOWN has no break: after switching the effect on it falls into
                    // ACTION_MOVE, so the first touch point is also sent as a parameter.
                    case MotionEvent.ACTION_DOWN :
                        touched = true;
                        CrossDJApplication.cross.activateFx(playerIdx,true);
                    case MotionEvent.ACTION_MOVE:
                        // X runs 0 at the left to 1 at the right; Y is flipped so the bottom is 0
                        // and the top is 1. A touch at (150, 30) on a 300 by 200 pad gives propX
                        // 0.5 and propY 0.85.
                        propX = event.getX() / v.getWidth();
                        propY = 1.0 - event.getY() / v.getHeight();
                        CrossDJApplication.cross.setFxParam(playerIdx, propX, propY);
                        break;
                    // Cancel is handled like a lift; with hold on, the effect stays active at its
                    // last position.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touched = false;
                        if (!isHoldOn) {
                            CrossDJApplication.cross.activateFx(playerIdx,false);
                            ((FxSurfaceView) v).resetCoordinates();
                        }
                        break;
                }
                // Always consumes the event, so the pad keeps receiving the move and up events of
                // each gesture.
                return true;
            }
        });
        fxListView = (ListView) findViewById(com.facebook.R.dimen.notification_action_text_size);
        // The list is built only once for the process, since it is static; a second panel reuses
        // the first one's list.
        if (fxList == null || fxList.isEmpty())
            initFxList();
        // Sorting happens before the adapter is made, so purchased effects are listed first;
        // selection then resets to the top entry.
        Collections.sort(fxList);
        selectedFxPosition = 0;
        mFxAdapter = new FxArrayAdapter(getContext(), android.support.v7.appcompat.R.layout.abc_select_dialog_material, com.facebook.R.dimen.hint_alpha_material_dark, fxList, playerIdx);
        fxListView.setAdapter(mFxAdapter);

        // This local shadows the field toggleFxList; the listeners below use the local, and the
        // field is set in onAttachedToWindow.
        final TextView toggleFxList = (TextView) findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
        final View.OnClickListener listViewShowHide = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fxListView.getVisibility() == View.VISIBLE) {
                    fxListView.setVisibility(View.GONE);
                    v.setSelected(false);
                } else {
                    fxListView.setVisibility(View.VISIBLE);
                    v.setSelected(true);
                }
            }
        };
        toggleFxList.setOnClickListener(listViewShowHide);
        // A locked effect starts a purchase of its pack and leaves the list open; an unlocked one
        // is sent to the engine and the list closes. The header text is updated later by
        // selectedFxListener.
        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FxStruct fx = (FxStruct) parent.getItemAtPosition(position);
                if (!fx.isPurchased()) {
                    // A purchase needs an Activity, so if the context is not one, tapping a locked
                    // effect does nothing.
                    if(getContext() instanceof Activity) {
                        CrossDJApplication.iabManager.buyInapp(fx.mSkuFxPack, (Activity) getContext());
                    }
                }else {
                    CrossDJApplication.cross.selectFx(playerIdx,fx.mNativeFxIndex);
                    toggleFxList.setSelected(false);
                    parent.setVisibility(GONE);
                }
            }
        });

        View toggleHoldOn = findViewById(R.dimen.item_touch_helper_swipe_escape_max_velocity);
        // Turning hold off while no finger is on the pad switches the effect off and resets the
        // pad at once; if a finger is down, the pad's ACTION_UP does this later.
        toggleHoldOn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isHoldOn = !isHoldOn;
                v.setSelected(isHoldOn);
                if (!isHoldOn && !touched){
                    CrossDJApplication.cross.activateFx(playerIdx, false);
                    fxSurfaceView.resetCoordinates();
                }
            }
        });

        // Mirroring swaps the side of the control bar, list toggle, hold button and pad. addRule
        // with 0 clears a rule before the opposite one is set.
        if (playerIdx == 1) {
            // mirror the layout for the second player
            float scale = getResources().getDisplayMetrics().density;
            // The tablet layout uses fixed dp margins converted with density: 96dp and 48dp become
            // 192 and 96 pixels at density 2.0.
            if (CrossDJActivity.isLayoutTablet) {
                RelativeLayout.LayoutParams fxConrolBarLP = ((RelativeLayout.LayoutParams) fxControlBar.getLayoutParams());
                fxConrolBarLP.addRule(ALIGN_PARENT_LEFT,0);
                fxConrolBarLP.addRule(ALIGN_PARENT_RIGHT);
                fxConrolBarLP.leftMargin = (int) (96 * scale);
                fxConrolBarLP.rightMargin = (int) (48 * scale);

                LayoutParams listShowHideLP = ((RelativeLayout.LayoutParams) toggleFxList.getLayoutParams());
                listShowHideLP.addRule(ALIGN_PARENT_LEFT,0);
                listShowHideLP.addRule(ALIGN_PARENT_RIGHT);
                listShowHideLP.addRule(RelativeLayout.RIGHT_OF,R.dimen.item_touch_helper_swipe_escape_max_velocity);

                LayoutParams holdFxLP = ((RelativeLayout.LayoutParams) toggleHoldOn.getLayoutParams());
                holdFxLP.addRule(ALIGN_PARENT_RIGHT,0);
                holdFxLP.addRule(ALIGN_PARENT_LEFT);

                LayoutParams fxSurfaceViewLP = (RelativeLayout.LayoutParams) fxSurfaceView.getLayoutParams();
                fxSurfaceViewLP.rightMargin = (int) (48 * scale);
                fxSurfaceViewLP.leftMargin = (int) (96 * scale);
            } else {
                // The phone layout takes its margins from dimension resources and also moves the
                // pad's container to the right edge.
                RelativeLayout.LayoutParams fxConrolBarLP = ((RelativeLayout.LayoutParams) fxControlBar.getLayoutParams());
                fxConrolBarLP.addRule(ALIGN_PARENT_LEFT,0);
                fxConrolBarLP.addRule(ALIGN_PARENT_RIGHT);
                fxConrolBarLP.leftMargin = (int) getResources().getDimension(com.facebook.R.style.Base_TextAppearance_AppCompat_Small_Inverse);
                fxConrolBarLP.rightMargin = (int) getResources().getDimension(com.facebook.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_Text);

                LayoutParams listShowHideLP = ((RelativeLayout.LayoutParams) toggleFxList.getLayoutParams());
                listShowHideLP.addRule(ALIGN_PARENT_LEFT,0);
                listShowHideLP.addRule(ALIGN_PARENT_RIGHT);

                LayoutParams holdFxLP = ((RelativeLayout.LayoutParams) toggleHoldOn.getLayoutParams());
                holdFxLP.addRule(RelativeLayout.RIGHT_OF,0);
                holdFxLP.addRule(RelativeLayout.LEFT_OF,R.dimen.item_touch_helper_max_drag_scroll_per_frame);

                View fxLayoutSurfaceView = findViewById(R.dimen.item_touch_helper_swipe_escape_velocity);
                RelativeLayout.LayoutParams fxSurfaceViewLayoutParams = ((RelativeLayout.LayoutParams) fxLayoutSurfaceView.getLayoutParams());
                fxSurfaceViewLayoutParams.addRule(ALIGN_PARENT_LEFT,0);
                fxSurfaceViewLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                LayoutParams fxSurfaceViewLP = (RelativeLayout.LayoutParams) fxSurfaceView.getLayoutParams();
                fxSurfaceViewLP.rightMargin = 0;
                fxSurfaceViewLP.leftMargin = (int) getResources().getDimension(com.facebook.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup);

            }
        }

        // Only player 0 reports the window positions of its pad, list toggle and hold button to
        // the tutorial overlay, and only player 0 receives the tutorial's layout requests.
        if (playerIdx == 0) {
            fxSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Each zone is the view's window position plus its size: a view at (100, 200)
                    // that is 300 by 150 gives the zone (100, 200, 400, 350).
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setFxPadZone(point[0], point[1], point[0] + right - left, point[1] + (bottom - top));
                }
            });
            toggleFxList.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSelectFxBtnZone(point[0], point[1], point[0] + right - left, point[1] + (bottom - top));
                }
            });
            toggleHoldOn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setFxHoldBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            // Checked here, but the layout callbacks above use tutoView without a check whenever
            // they fire.
            if (CrossDJActivity.tutoView != null) {
                CrossDJActivity.tutoView.setTutoForFxListener(this);
            }
        }
    }

    /**
     * Fetches effect names from the engine and pairs each with a purchase pack and display index
     * from a fixed name table. An effect's engine index is its position in the engine's array.
     * Every engine name is looked up in this table.
     */
    protected void initFxList(){
        String[] fxs = CrossDJApplication.cross.getFxList();
        class FxInfos{
            String sku;
            int fxIndex;

            FxInfos(String sku, int fxIndex) {
                this.sku = sku;
                this.fxIndex = fxIndex;
            }
        }
        // A LinkedHashMap keeps insertion order, but lookups are by name only, so order in this
        // table does not affect the list.
        Map<String, FxInfos> fxMapPacks = new LinkedHashMap<>();
        fxList = new ArrayList<>(fxs.length);

        // fill values in map
        fxMapPacks.put("Low-Pass", new FxInfos(null, 1));

        // Low-Pass is the only free effect; every other name is tied to one of three pack SKUs.
        if (IS_MORE_FX_IN_APP_PURCHASE) {
            fxMapPacks.put("Bi-Filter", new FxInfos("fx_pack_delayfilter", 0));
            fxMapPacks.put("Hi-Pass", new FxInfos("fx_pack_delayfilter", 2));
            fxMapPacks.put("Delay", new FxInfos("fx_pack_delayfilter", 3));
            fxMapPacks.put("Echo", new FxInfos("fx_pack_delayfilter", 4));
            fxMapPacks.put("Brake", new FxInfos("fx_pack_beat", 5));
            fxMapPacks.put("Roll", new FxInfos("fx_pack_beat", 6));
            fxMapPacks.put("Chopper", new FxInfos("fx_pack_beat", 7));
            fxMapPacks.put("Cut", new FxInfos("fx_pack_beat", 8));
            fxMapPacks.put("Phaser", new FxInfos("fx_pack_morphing", 9));
            fxMapPacks.put("X-Phaser", new FxInfos("fx_pack_morphing", 10));
            fxMapPacks.put("Jet", new FxInfos("fx_pack_morphing", 11));
            fxMapPacks.put("Flanger", new FxInfos("fx_pack_morphing", 12));
            fxMapPacks.put("Crush", new FxInfos("fx_pack_morphing", 13));
            fxMapPacks.put("Bliss", new FxInfos("fx_pack_morphing", 14));
        }
        for (int i = 0; i < fxs.length; i++) {
            FxInfos info = fxMapPacks.get(fxs[i]);
            // The index i is what the engine expects in selectFx, and info.fxIndex only sets the
            // sort order.
            fxList.add(new FxStruct(fxs[i],info.sku,i, info.fxIndex));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Tutorial callback: clicks the list and hold toggles when their selected state differs from
     * what is asked. This runs the same click listeners a user tap would, including their engine
     * calls.
     */
    @Override
    public void needToCallSpecificLayout(boolean selectFx, boolean holdFx) {
            View toggleFxList = findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
            View toggleHoldFx = findViewById(R.dimen.item_touch_helper_swipe_escape_max_velocity);
            FxSurfaceView fxPad = (FxSurfaceView) findViewById(com.facebook.R.dimen.notification_action_icon_size);
            if (toggleFxList.isSelected() != selectFx)
                toggleFxList.performClick();
            if (toggleHoldFx.isSelected() != holdFx)
                toggleHoldFx.performClick();
            // The pad is asked to show a placeholder position whenever the tutorial wants hold on.
            fxPad.setFakePosition(holdFx);
    }

    /**
     * List adapter that greys out locked effects, shows their pack icon, and colors the current
     * effect in the player's color. As a billing listener it re-sorts the shared list after a pack
     * is bought.
     */
    static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements InAppBillingManager.InAppBillingListener {
        /**
         * Built once from the player color and shared by the selected and pressed states of every
         * row's background.
         */
        final ColorDrawable bgColor;
        int currentPosition = 0;
        int playerIdx = 0;

        FxArrayAdapter(Context context, int resource, int textViewResourceId, List<FxStruct> objects, int playerIdx) {
            super(context, resource, textViewResourceId, objects);
            this.playerIdx = playerIdx;
            bgColor = new ColorDrawable(CrossUtils.getPlayerColor(playerIdx));
        }

        /**
         * Set from selectedFxListener and state restore; the list is redrawn so that only the row
         * at this position gets the highlight colors.
         */
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        /**
         * Every row stays clickable, locked ones included, so tapping a locked effect reaches
         * onItemClick and starts its purchase.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            class ViewHolder {
                TextView textView;
                ImageView logoView;
            }
            // The parent adapter inflates or reuses the row and sets the text from
            // FxStruct.toString, which is the effect name; the holder tag is added only the first
            // time a row view is made.
            View v = super.getView(position, convertView, parent);
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) v.findViewById(com.facebook.R.dimen.hint_alpha_material_dark);
                holder.logoView = (ImageView) v.findViewById(com.facebook.R.dimen.hint_alpha_material_light);
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            FxStruct fx = getItem(position);
            // The row's disabled state drives its drawable states only, since isEnabled still
            // reports true.
            v.setEnabled(fx.isPurchased());
            // A new background is made for each bind: player color when selected or pressed,
            // transparent otherwise. The empty state array must come last because it matches any
            // state.
            StateListDrawable bg = new StateListDrawable();
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            bg.addState(new int[]{android.R.attr.state_selected}, bgColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            bg.addState(new int[]{}, cd);
            v.setBackground(bg);
            if (fx.isPurchased()) {
                holder.textView.setTextColor(Color.WHITE);
                holder.logoView.setVisibility(View.GONE);
            } else {
                // Locked effects get grey text and the icon of their pack; an unknown SKU clears
                // the icon.
                holder.textView.setTextColor(0xFF666666);
                holder.logoView.setVisibility(View.VISIBLE);
                if ("fx_pack_delayfilter".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.exo_controls_play);
                else if ("fx_pack_beat".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(com.remixlive.crossdjvirtual.R.drawable.picto_beats_fx);
                else if ("fx_pack_morphing".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(com.facebook.R.drawable.messenger_bubble_large_blue);
                else
                    holder.logoView.setImageDrawable(null);
            }
            // The current row's text color replaces the color set above: player color normally,
            // white when selected or pressed, so it stays readable on the player-color background.
            if (position == currentPosition) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_selected}, // selected
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{} // default
                };

                int[] colors = new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        CrossUtils.getPlayerColor(playerIdx)
                };

                ColorStateList sl = new ColorStateList(states, colors);
                holder.textView.setTextColor(sl);
            }
            return v;
        }

        /**
         * Only the three effect pack SKUs trigger a re-sort; other purchases are ignored.
         */
        @Override
        public void onSuccessTransaction(String packName) {
            if ("fx_pack_beat".equals(packName)
                    || "fx_pack_delayfilter".equals(packName)
                    || "fx_pack_morphing".equals(packName)) {
                // The sort moves newly unlocked effects up among the purchased ones in the shared
                // list, which both players' adapters display.
                Collections.sort(fxList);
                notifyDataSetChanged();
            }
        }
    }
}
