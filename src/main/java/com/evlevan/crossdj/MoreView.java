/*
 * Builds a panel of mixer and session controls. Knobs send gain and monitor values to the native
 * mixer through CrossDJApplication.cross, and registerNativeListeners subscribes them, along with
 * this view, to native callbacks so that changes made on the native side move them back. Buttons
 * open the settings, store and my-mixes screens, toggle the quantize and key-lock preferences, and
 * start or stop automix and recording; the recording, automix and key-lock actions require a
 * purchase. Recording state drives a Handler tick that either shows the elapsed time or blinks the
 * record label. onFinishInflate wires everything and registers the listeners, and
 * unregisterNativeListeners must be called to detach them and stop the tick.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.R;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;
import com.evlevan.crossdj.widgets.ListSymbolDrawable;

/**
 * As an automix state listener, it mirrors whether automix runs so the automix button knows
 * whether to start or stop. As a mix info listener, it logs track start and stop times against the
 * recording clock.
 */
public class MoreView extends RelativeLayout implements AutomixEngine.AutomixStateListener, PlayerFragment.InfoMixListener{

    /**
     * Each tick refreshes the elapsed time twice a second. When not recording, the label blinks
     * with 500 ms on and 500 ms off.
     */
    private static final long RECORD_UPDATE_FREQUENCY = 500; // update every 500 ms

    /**
     * Created with the view, so its ticks run on the thread that built the view and can touch
     * recordButton directly.
     */
    private Handler recorderHandler = new Handler();
    /**
     * A single final instance, so that removeCallbacks can match it and cancel a pending tick
     * before a new one is posted.
     */
    private final Runnable recorderUpdateMsRunnable = new Runnable() {
        @Override
        public void run() {
                updateRecorderState();
        }
    };
    /**
     * Comes from the application singleton, or is null in the layout editor. Every path that uses
     * it for recording is wired inside the non-edit-mode branch of onFinishInflate.
     */
    private final AbstractRecorder sessionRecorder;
    /**
     * Assigned in onFinishInflate only outside edit mode, so it stays null in the layout preview.
     */
    private CrossButton recordButton = null;
    private CrossButton automixStartButton = null;
    /**
     * Holds the package versionName, or "" if the package lookup fails.
     */
    private String appVersion = null;
    private TextView gainABLabel = null;
    private Knob masterVolKnob = null;
    private Knob gainAKnob = null, gainBKnob = null;
    private Knob monitorVolumeKnob = null;
    private Knob monitorMixKnob = null;
    private RelativeLayout monitorLayout = null;

    /**
     * Set only by automixChanged. The automix touch handler reads it to choose between stop and
     * start.
     */
    private boolean isAutomixRunning = false;

    public MoreView(Context context) {
        this(context, null);
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In the layout editor the application's native instance is not available, so the recorder is
     * left null there.
     */
    public MoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(isInEditMode())
            sessionRecorder = null;
        else
            sessionRecorder = CrossDJApplication.cross.getRecorder();
    }

    /**
     * Scales the button's symbol to half the height left after subtracting twice a vertical
     * padding dimension. It sets the left padding to 10dp plus the scaled symbol width so the text
     * starts after the symbol. The matrix then shifts the symbol left by its scaled width and down
     * by a quarter of the available height, which centres it vertically. Example: h=100 and
     * padding 10 give available 80; a 40-high, 30-wide symbol gives scale 1; at density 2,
     * paddingSide is 20+30=50 and the translation is (-30, 20). Only the left padding changes.
     */
    private void sizeButton(CrossButton button, int h) {
        float paddingVertical = getResources().getDimension(R.style.Base_V11_ThemeOverlay_AppCompat_Dialog) * 2;
        float availableSize = h - paddingVertical;
        Drawable symbol = button.getDrawable();
        float scale = availableSize / 2.f / symbol.getIntrinsicHeight();
        final float density = getResources().getDisplayMetrics().density;
        float leftMargin = 10 * density;
        int paddingSide = (int) (leftMargin + scale * symbol.getIntrinsicWidth());
        button.setPadding(paddingSide, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
        Matrix rightSymbolMatrix = new Matrix();
        rightSymbolMatrix.setScale(scale, scale);
        rightSymbolMatrix.postTranslate(-scale * symbol.getIntrinsicWidth(), availableSize / 4);
        button.setImageMatrix(rightSymbolMatrix);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Reverses each registration made in registerNativeListeners, using the same target and object
     * pairs.
     */
    public void unregisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, masterVolKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, gainAKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, gainBKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, monitorMixKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, monitorVolumeKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.RECORDER, this);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.PLAYER_A, this);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.PLAYER_B, this);
        // Without the recorder callback, nothing else would stop the tick loop.
        recorderHandler.removeCallbacks(recorderUpdateMsRunnable);
    }

    /**
     * Each native field is bound to a class path, a method name and a JNI signature: "(D)V" for
     * knob positions as doubles, and "(I)V" for recorder state and pitch-mode ints. Both players
     * send pitch-mode requests to this view. The knob fields must already be set, which is why
     * onFinishInflate calls this last; an earlier call would pass nulls.
     */
    public void registerNativeListeners() {
        if (!isInEditMode()) {
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "master_vol", "widgets/Knob", "positionListener", "(D)V", masterVolKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "gainA",      "widgets/Knob", "positionListener", "(D)V", gainAKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "gainB",      "widgets/Knob", "positionListener", "(D)V", gainBKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "monitorMix", "widgets/Knob", "positionListener", "(D)V", monitorMixKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "monitorVol", "widgets/Knob", "positionListener", "(D)V", monitorVolumeKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER, "state", "MoreView", "recorderStateChanged", "(I)V", this);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_A, "pitch_mode_request", "MoreView", "requestPitchMode", "(I)V", this);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_B, "pitch_mode_request", "MoreView", "requestPitchMode", "(I)V", this);
        }
    }

    /**
     * Looks up each child by id, so the inflated layout must contain them. A missing knob or
     * button makes the following setter call throw.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        masterVolKnob = (Knob) findViewById(R.id.btnVolMasterKnob);
        // The master knob drives the activity's music-stream volume instead of a mixer parameter.
        // This requires the context to be a CrossDJActivity.
        masterVolKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {

            @Override
            public void valueChanged(Knob knob, float value) {
                if (!isInEditMode()) {
                    ((CrossDJActivity) getContext()).updateMusicStreamVolumeFromKnob(value);
                }
            }
        });

        gainABLabel = (TextView) findViewById(R.id.gainLabel);

        gainAKnob = (Knob) findViewById(R.id.btnVolKnobA);
        gainAKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {

            @Override
            public void valueChanged(Knob knob, float value) {
                if (!isInEditMode()) {
                    // The knob value is passed through unchanged as the deck A gain. The edit-mode
                    // guard avoids touching the native instance in the preview.
                    CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.GAIN_A, value);
                }
            }
        });

        gainBKnob = (Knob) findViewById(R.id.btnVolKnobB);
        gainBKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {

            @Override
            public void valueChanged(Knob knob, float value) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.GAIN_B, value);
                }
            }
        });

        // The monitor mix knob and the headphone volume knob below it feed the two cue-related
        // mixer parameters.
        monitorMixKnob = (Knob) findViewById(R.id.btnVolMonKnob);
        monitorMixKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {

            @Override
            public void valueChanged(Knob knob, float value) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.MONITOR_MIX, value);
                }
            }
        });

        monitorVolumeKnob = (Knob) findViewById(R.id.btnHeadphonesVolKnob);
        monitorVolumeKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {

            @Override
            public void valueChanged(Knob knob, float value) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.MONITOR_VOL, value);
                }
            }
        });

        // May be null. Later layout rules and setShowCueingControls check for that before using
        // it.
        monitorLayout = (RelativeLayout) findViewById(R.id.cue_control_id);

        final CrossButton settingsButton = (CrossButton) findViewById(R.id.settingsButtonId);
        settingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started for a result when the context is an Activity, so the activity receives
                // ADVANCED_SETTINGS_REQUEST_CODE on return. Any other context gets a plain start
                // with no result.
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                if (getContext() instanceof Activity)
                    ((Activity) getContext()).startActivityForResult(intent, CrossDJActivity.ADVANCED_SETTINGS_REQUEST_CODE);
                else
                    getContext().startActivity(intent);
            }
        });

        // Sizing runs in the "will change" callback so that padding and matrix already match the
        // new height when it is applied.
        settingsButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(settingsButton, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });
        // After each layout, builds the button's window rectangle from its window position plus
        // its width and height, and passes it to the tutorial overlay. Example: position (10,20)
        // with size 100x40 gives Rect(10,20,110,60).
        settingsButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] positionBtn = new int[2];
                v.getLocationInWindow(positionBtn);
                android.graphics.Rect settingsBtnZone = new android.graphics.Rect(positionBtn[0], positionBtn[1], positionBtn[0]+(right-left), positionBtn[1]+(bottom-top));
                CrossDJActivity.tutoView.setSettingsBtnZone(settingsBtnZone);
            }
        });
        final CrossButton tutoButton = (CrossButton) findViewById(R.id.tuto_button);
        tutoButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // Uses the same scale and padding arithmetic as sizeButton, but translates the
                // symbol right by paddingSide rather than left by its scaled width. With the
                // sizeButton example numbers, the symbol starts at x=50, where the padding ends.
                float paddingVertical = getResources().getDimension(R.style.Base_V11_ThemeOverlay_AppCompat_Dialog) * 2;
                float availableSize = h - paddingVertical;
                Drawable symbol = tutoButton.getDrawable();
                float scale = availableSize / 2.f / symbol.getIntrinsicHeight();
                final float density = getResources().getDisplayMetrics().density;
                float leftMargin = 10 * density;
                int paddingSide = (int) (leftMargin + scale * symbol.getIntrinsicWidth());
                tutoButton.setPadding(paddingSide, tutoButton.getPaddingTop(), tutoButton.getPaddingRight(), tutoButton.getPaddingBottom());
                Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(scale, scale);
                rightSymbolMatrix.postTranslate(paddingSide, availableSize / 4);
                tutoButton.setImageMatrix(rightSymbolMatrix);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

        final CrossButton quantizeButton = (CrossButton) findViewById(R.id.quantizeButtonId);
        // Toggles the snap and quantize setting; the activity's preference listener applies it
        // and shows it on this button.
        quantizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unset preference counts as true, so the first press writes false. commit
                // writes synchronously before returning.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                sharedPrefs.edit().putBoolean("quantize_on", !sharedPrefs.getBoolean("quantize_on", true)).commit();
            }
        });
        quantizeButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(quantizeButton, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        final CrossButton storeButton = (CrossButton) findViewById(R.id.storeButtonId);
        storeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the store screen without a result.
                Intent i = new Intent(getContext(), CrossDJStore.class);
                getContext().startActivity(i);
            }
        });

        storeButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(storeButton, h);


            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // Everything below needs the application singleton, the package manager or billing state,
        // so the layout preview skips it.
        if (!isInEditMode()) {
            String appName = getContext().getResources().getString(R.string.app_name);
            try {
                // If the lookup throws NameNotFoundException, the version falls back to "", and
                // the label reads "<app name> : Version ".
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                appVersion = "";
            }
            TextView versionText = (TextView) findViewById(R.id.versionTextId);
            versionText.setText(appName + " : Version " + appVersion);

            recordButton = (CrossButton) findViewById(R.id.recordButtonId);
            recordButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A selected button means recording is active, so a press stops it.
                    // recorderStateChanged then clears the selection when the native side reports
                    // state 0.
                    if (recordButton.isSelected()) {
                        sessionRecorder.stopRecording();
                    } else {
                        // Without the "unlimited_record" pack, a press only opens the purchase
                        // flow, and only if the context is an Activity; recording does not start.
                        if (!InAppBillingManager.isPackPurchased("unlimited_record")) {
                            if (getContext() instanceof Activity)
                                CrossDJApplication.iabManager.buyInapp("unlimited_record", (Activity) getContext());
                        } else {
                            // Selection and the tick loop start only when startRecording returns
                            // true, so the elapsed time appears at once instead of waiting for the
                            // native state callback.
                            if (sessionRecorder.startRecording((Activity) getContext())) {
                                recordButton.setSelected(true);
                                updateRecorderState();
                            }
                        }
                    }
                }
            });


            recordButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    sizeButton(recordButton, h);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                }
            });
            recordButton.setTextColor(Color.WHITE);

            CrossButton myMixesButton = (CrossButton) findViewById(R.id.myMixesButtonId);
            myMixesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MyMixesActivity.class);
                    ((CrossDJActivity)getContext()).startActivityForResult(intent, CrossDJActivity.MY_MIX_REQUEST_CODE);
                }
            });
            myMixesButton.setImageDrawable(new ListSymbolDrawable());

            automixStartButton = (CrossButton) findViewById(R.id.autoMixButtonId);
            // Acts on ACTION_DOWN rather than on click, so automix toggles on press. The button's
            // selection is not set here; automixChanged updates it when the engine reports a
            // change.
            automixStartButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (isAutomixRunning) {
                                ((CrossDJActivity) getContext()).stopAutomix();
                            } else {
                                if (InAppBillingManager.isPackPurchased("automix"))
                                    ((CrossDJActivity) getContext()).startAutomix();
                                else {
                                    if (getContext() instanceof Activity)
                                        CrossDJApplication.iabManager.buyInapp("automix", (Activity) getContext());
                                    // Returns false after opening the purchase flow, so the
                                    // gesture is not consumed and the button's own touch handling
                                    // still receives it.
                                    return false;
                                }
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
            automixStartButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    sizeButton(automixStartButton, h);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }
            });
            // Picks up any state that automixChanged recorded before inflation, when the button
            // was still null and the guard there skipped it.
            automixStartButton.setSelected(isAutomixRunning);

            final View automixShuffleButton = findViewById(R.id.autoMixShuffleButtonId);
            automixShuffleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle and the new selection are applied only when the context is a
                    // CrossDJActivity; otherwise the press does nothing.
                    boolean shuffle = !v.isSelected();
                    if (getContext() instanceof CrossDJActivity) {
                        ((CrossDJActivity) getContext()).shuffleAutomix(shuffle);
                        v.setSelected(shuffle);
                    }
                }
            });

            final CrossButton keyLockButton = (CrossButton) findViewById(R.id.button_aca_keylock_id);
            keyLockButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    // Uses the same sizing as the tutorial button: the symbol is translated right
                    // by paddingSide.
                    float paddingVertical = getResources().getDimension(R.style.Base_V11_ThemeOverlay_AppCompat_Dialog) * 2;
                    float availableSize = h - paddingVertical;
                    Drawable symbol = keyLockButton.getDrawable();
                    float scale = availableSize / 2.f / symbol.getIntrinsicHeight();
                    final float density = getResources().getDisplayMetrics().density;
                    float leftMargin = 10 * density;
                    int paddingSide = (int) (leftMargin + scale * symbol.getIntrinsicWidth());
                    keyLockButton.setPadding(paddingSide, keyLockButton.getPaddingTop(), keyLockButton.getPaddingRight(), keyLockButton.getPaddingBottom());
                    Matrix rightSymbolMatrix = new Matrix();
                    rightSymbolMatrix.setScale(scale, scale);
                    rightSymbolMatrix.postTranslate(paddingSide, availableSize / 4);
                    keyLockButton.setImageMatrix(rightSymbolMatrix);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }
            });
            keyLockButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the inverse of the current selection. manageKeyLock applies
                    // it only if the key-lock pack is owned, so without the purchase the selection
                    // stays as it was.
                    boolean newState = !v.isSelected();
                    manageKeyLock(v, newState);
                }
            });

            // The full app hides the store, shows the tutorial button and pins the key-lock button
            // to the top. Otherwise the store is shown and key lock sits below it.
            if (InAppBillingManager.FULL_APP){
                storeButton.setVisibility(View.GONE);
                tutoButton.setVisibility(View.VISIBLE);
                ((LayoutParams)keyLockButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);

            }else{
                storeButton.setVisibility(View.VISIBLE);
                tutoButton.setVisibility(View.GONE);
                LayoutParams lp = (LayoutParams) keyLockButton.getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, R.id.storeButtonId);
                // A rule value of 0 removes ALIGN_PARENT_TOP, which could otherwise conflict with
                // the BELOW rule just added.
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

                if (monitorLayout != null) {
                    // Places the cue controls under the key-lock button and aligns their left and
                    // right edges with it, so both share the same width.
                    LayoutParams lp1 = (LayoutParams) monitorLayout.getLayoutParams();
                    lp1.addRule(RelativeLayout.BELOW, R.id.button_aca_keylock_id);
                    lp1.addRule(RelativeLayout.ALIGN_LEFT, R.id.button_aca_keylock_id);
                    lp1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.button_aca_keylock_id);
                }
            }
            // Runs last so every knob field is already assigned when it is handed to the native
            // side.
            registerNativeListeners();
        }

    }

    /**
     * GONE removes the cue controls from layout, so views positioned relative to them can move up.
     */
    public void setShowCueingControls(boolean show) {
        if (monitorLayout != null) {
            monitorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The label becomes INVISIBLE, keeping its space, while the knobs become GONE. This must run
     * after inflation, because the fields are null before.
     */
    public void setShowGainsAB(boolean show) {
        gainABLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        gainAKnob.setVisibility(show ? View.VISIBLE : View.GONE);
        gainBKnob.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called from native through the "(I)V" registration, so the UI change is posted with
     * runOnUiThread. Any positive mode asks for key lock, and zero or a negative value clears it.
     * If the context is not an Activity, the request is dropped.
     */
    public void requestPitchMode(int pitchMode) {
        boolean needKeyLock = pitchMode > 0;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    View keyLockButton = findViewById(R.id.button_aca_keylock_id);
                    manageKeyLock(keyLockButton, needKeyLock);
                }
            });
        }
    }

    /**
     * Without the "key_lock" pack, neither the button nor the preference changes, and only the
     * purchase flow opens. With the pack, the selection and the "keylock_on" preference are both
     * set to the requested state, and commit writes synchronously.
     */
    public void manageKeyLock(View v, boolean keylock) {
        if (!InAppBillingManager.isPackPurchased("key_lock")) {
            if (getContext() instanceof Activity)
                CrossDJApplication.iabManager.buyInapp("key_lock", (Activity) getContext());
        } else {
            v.setSelected(keylock);
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putBoolean("keylock_on", keylock);
            e.commit();
        }
    }

    /**
     * The pending tick is removed before a new one is posted, so only one tick is ever queued,
     * even when this is called from both the click handler and recorderStateChanged. The method
     * always reposts itself, so the loop only stops when recorderStateChanged(0) or
     * unregisterNativeListeners removes the tick.
     */
    private void updateRecorderState() {
        recorderHandler.removeCallbacks(recorderUpdateMsRunnable);
        // While recording, the label shows the recorder's elapsed time in milliseconds, formatted
        // for display.
        if (sessionRecorder.isRecording()) {
            long timeMs = sessionRecorder.getRecordTime();
            recordButton.setTextToDisplay(CollectionUtils.convertTimeToPresentableString(timeMs, true));
        } else {
            // Not recording: make the "RECORD" label blink
            if (recordButton.getTextToDisplay().equals("RECORD"))
                recordButton.setTextToDisplay("");
            else
                recordButton.setTextToDisplay("RECORD");

        }
        recorderHandler.postDelayed(recorderUpdateMsRunnable, RECORD_UPDATE_FREQUENCY);
    }

    /**
     * State 0 means stopped; any other value means started. The selection is set first, so the
     * record button's next click chooses correctly between stop and start.
     */
    public void recorderStateChanged(int state) {
        boolean isRecordStarted = state != 0;

        recordButton.setSelected(isRecordStarted);

        if (isRecordStarted) {
            updateRecorderState();
        } else {
            // Cancels the pending tick and leaves a steady "RECORD" label. Otherwise the loop
            // would keep toggling the text after recording ends.
            recorderHandler.removeCallbacks(recorderUpdateMsRunnable);
            recordButton.setTextToDisplay("RECORD");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The flag is stored even when the button is still null, so onFinishInflate can apply it
     * later. The button's selection is updated through its postSelected method.
     */
    @Override
    public void automixChanged(boolean automixStarted) {
        this.isAutomixRunning = automixStarted;
        if (automixStartButton != null) {
            automixStartButton.postSelected(automixStarted);
        }
    }

    /**
     * Writes one log line per event: "Start Time : " or "Stop Time : ", then the current recording
     * time, the track name and the artist name, separated by " - ".
     */
    @Override
    public void onMixEvent(boolean shouldWriteStartTime, String trackName, String artistName) {
        String logString = shouldWriteStartTime ? "Start Time : " : "Stop Time : ";

        Log.i("Mix Tracks List", logString + CollectionUtils.convertTimeToPresentableString(sessionRecorder.getRecordTime(), true) + " - " + trackName + " - " + artistName);
    }
}
