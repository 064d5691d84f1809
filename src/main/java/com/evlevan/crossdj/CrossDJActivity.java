/*
 * Runs the main two-deck DJ screen: it wires two player fragments, the mixers, the crossfader, the
 * sampler toggles, the sliding "more" panel and the tutorial overlay together, and pushes user
 * input into the shared engine object CrossDJApplication.cross. onCreate looks up every view and
 * registers listeners for preferences, headset plug broadcasts, MediaStore changes, automix state,
 * media buttons and native callbacks bound by method name and signature. It then replays the
 * stored preferences through onSharedPreferenceChanged; onDestroy undoes those registrations and
 * drops its references. Several static fields (tutoView, volumesListener, notificationText,
 * soloCounter, isLayoutTablet) outlive a single instance and are rebuilt or reset around onCreate
 * and onDestroy. onCreate must assign crossfaderTouchListener, mMoreView and both mixers before
 * the preference replay, because those handlers dereference them.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.providers.CrossContentObserver;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveFormView;
import com.remixlive.crossdjvirtual.R;

import java.util.ArrayList;

/**
 * Acts as its own listener for preference changes, automix start and stop, jog wheel scratch start
 * and end, and tutorial requests to force a given view on screen.
 */
public class CrossDJActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, AutomixEngine.AutomixStateListener, JogWheel.JogScratchListener, DynamicTutoView.TutoListener {

    /**
     * Request code for the collection activity; a result with this code carries the deck index
     * under "playerIdx".
     */
    public final static int MY_MIX_REQUEST_CODE = 0;
    /**
     * Request code for the settings screen; its result can ask to connect a MIDI device or to
     * restart the app.
     */
    public final static int ADVANCED_SETTINGS_REQUEST_CODE = 1;

    /**
     * Counts setStreamSolo(true) calls made in onResume, so that onTrimMemory can issue one
     * matching un-solo per request.
     */
    public static int soloCounter = 0;
    /**
     * A fixed id, so each displayNotification call replaces the previous notification instead of
     * adding another one.
     */
    private static final int notificationId = 0;
    /**
     * Track title shown in the notification; when null, the notification falls back to a generic
     * line of text.
     */
    public static String notificationText = null;
    /**
     * Static so it outlives the activity; onDestroy sets it to null and the next onCreate builds a
     * new one before binding the master vumeter.
     */
    public static VolumesListenerFactory volumesListener = new VolumesListenerFactory();
    /**
     * Read from the isTablet boolean resource in onCreate; it decides whether the mixers live in a
     * fixed frame with pitch views or inside the sliding overlay.
     */
    public static boolean isLayoutTablet = false;
    protected SlidingOverlay slidingOverlay = null;
    protected MoreView mMoreView = null;
    protected MixerView mixerLeft = null;
    protected MixerView mixerRight = null;
    protected PitchView pitchViewA = null;
    protected PitchView pitchViewB = null;
    protected View samplerBtn1 = null;
    protected View samplerBtn2 = null;
    //variables
    public static DynamicTutoView tutoView;
    /**
     * Used to post the delayed hide of the beatmatcher after a scratch ends; the same handler is
     * needed to cancel that post.
     */
    Handler mHandler = new Handler();
    int scratchMode = 0; // 0 : no scretch since start ; 1 : scratching in progress ;  2 : scratch ended
    /**
     * Refreshed in changeEditBeatgridBtnVisibility from the beatmatcher's visibility; while true,
     * jog scratches do not toggle the top layout.
     */
    boolean isInBeatmatcherView = false;
    /**
     * Mix mode saved in onCreate before the preference is forced back to 0; the headset receiver
     * restores it once, on a plug-in event.
     */
    private int previousAudioMixMode = 0;
    /**
     * Set to false when the tutorial is opened from its button; while true, tutorial requests to
     * open or close the more panel are ignored.
     */
    private boolean tutoLauchedAutomatically = false;
    private PlayerFragment player1Area;
    private PlayerFragment player2Area;
    private SyncMeter syncMeter;
    private SyncAndBeatMatcherLayout syncAndBeatMatcherLayout;
    private View beatMatcherView;
    private CrossSlider crossfader;
    private ImageButton moreButton;
    private CrossContentObserver contentObserver;
    private HeadsetIntentReceiver headsetIntentReceiver = null;
    private ViewGroup mMoreContainer = null;
    // Tutorial
    private ArrayList<View> additionalViewsButtons = new ArrayList<View>(3);
    private View.OnClickListener additionalViewsSwitchListener;
    private OnCrossfaderTouchListener crossfaderTouchListener;
    private View automixLabel;
    private boolean nativeListenersRegistered = false;

    /**
     * For pause screen notifications, lockscreen and Bluetooth components
     **/

    protected RemoteControlClientManager remoteControlClientManager = new RemoteControlClientManager();

    // Hides the beatmatcher again once the scratch has ended
    private Runnable topLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            // updateTopLayout toggles from the current visibility, so the beatmatcher that a
            // scratch revealed is hidden here; resetting scratchMode to 0 lets the next scratch
            // start the cycle again.
            updateTopLayout();
            scratchMode = 0;
        }
    };

    public CrossDJActivity() {
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Asks for a 32-bit RGBA surface once the window exists, so gradients and translucent
        // drawables are not rendered with a reduced color depth.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Maps a knob value in 0..1 onto the music stream's volume index, truncating; with a maximum
     * of 15, 0.5 gives index 7. The engine's master volume gets the unrounded value, so the two
     * can differ slightly. No flag is passed, so the system volume UI stays hidden.
     */
    public void updateMusicStreamVolumeFromKnob(double normalizedValue) {

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * normalizedValue),
                0);

        CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.MASTER_VOL, normalizedValue);

    }

    /**
     * Clamps the requested index into 0..max before applying it; e.g. 16 with a maximum of 15
     * becomes 15, and -1 becomes 0. The system volume UI is shown only while the more panel is
     * detached, since that panel has its own volume control.
     */
    public void updateMusicStreamVolumeFromDeviceButtons(int value) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (value > am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            value = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        if (value < 0) {
            value = 0;
        }

        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                value,
                mMoreView == null || mMoreView.getParent() == null ? AudioManager.FLAG_SHOW_UI : 0);

        // Hands the engine the same level as a fraction of the maximum, e.g. 7 of 15 gives about
        // 0.467, so the knob and the device buttons feed the master volume on one scale.
        CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.MASTER_VOL, (double) value / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps volume down to -1 and volume up to +1; every other key gives 0 and goes to the
        // default handling.
        int inc = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : 0;
        boolean handled;
        if (inc != 0) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Steps one index from the current stream volume; the clamp in
            // updateMusicStreamVolumeFromDeviceButtons absorbs presses past either end. Returning
            // true consumes the key, so the system does not apply its own volume change as well.
            int value = am.getStreamVolume(AudioManager.STREAM_MUSIC) + inc;
            updateMusicStreamVolumeFromDeviceButtons(value);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Only stores the text; displayNotification posts it. A null argument takes the title of the
     * first playing deck, checking deck 0 before deck 1, and leaves null when neither plays.
     */
    public void updateNotificationText(String text) {
        if (text == null) {
            notificationText = null;
            for (int i = 0; i < 2; i++) {
                PlayerFragment playerFragment = getPlayerFragment(i);
                if (playerFragment != null && playerFragment.isPlaying()) {
                    notificationText = playerFragment.getTrackTitle();
                    break;
                }
            }
        } else {
            notificationText = text;
        }
    }

    /**
     * Static so that any context can post it. The intent targets the caller's own class with
     * CLEAR_TOP, so tapping the notification returns to the existing screen. Defaults and sound
     * are cleared twice, on the builder and on the built object, so the notification is silent.
     */
    public static void displayNotification(Context context) {
        Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        String appName = context.getResources().getString(R.string.app_name);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(appName)
                .setContentText(notificationText == null ? "Mix your Music !" : notificationText)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pIntent)
                .setDefaults(0)
                .build();
        notification.defaults = 0;
        notification.sound = null;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notification);

    }

    /**
     * Back works as a priority chain and undoes only the topmost layer: first the more panel, then
     * a visible tutorial, then a selected overlay button, then open samplers. Only when none of
     * those is showing does it ask whether to quit.
     */
    @Override
    public void onBackPressed() {
        if (mMoreView != null && mMoreView.getParent() != null) {
            removeMoreView();
        } else if (tutoView != null && tutoView.getVisibility() == View.VISIBLE) {
            tutoView.finishTutorial();

        } else {
            // Reuses the overlay buttons' click listener on the selected button, so closing
            // through back follows the same toggle and mixer animation path as a tap.
            for (View btn : additionalViewsButtons) {
                if (btn.isSelected()) {
                    additionalViewsSwitchListener.onClick(btn);
                    return;
                }
            }

            // One null check covers both sampler buttons because onCreate assigns them together;
            // both decks are closed if both are open.
            if (samplerBtn1 != null && (samplerBtn1.isSelected() || samplerBtn2.isSelected())) {
                if (samplerBtn1.isSelected())
                    switchSamplerView(samplerBtn1, samplerBtn2, player1Area.getPlayerAreaView(), mixerLeft, true);
                if (samplerBtn2.isSelected())
                    switchSamplerView(samplerBtn2, samplerBtn1, player2Area.getPlayerAreaView(), mixerRight, true);
            } else {
                String quitMessage = "You will quit Virtual DJ. Are you sure?";
                // The quit prompt wording depends on whether the package name contains "free" or
                // "hero".
                String packageName = getPackageName();
                if (packageName != null && packageName.contains("free"))
                    quitMessage = "You will quit Virtual DJ Free. Are you sure?";
                else if (packageName.contains("hero"))
                    quitMessage = "You will quit Virtual DJ Hero. Are you sure?";
                askToQuitCrossDJ(quitMessage, this);
            }
        }

    }

    /**
     * Static so that other activities can reuse the prompt. Yes clears all of the app's
     * notifications and then ends the whole process rather than finishing a single activity; No
     * only dismisses the dialog.
     */
    public static void askToQuitCrossDJ(String quitMessage, final Activity activity) {

        //Ask the user if they want to quit
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        // remove the notification from the notification bar
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        Process.killProcess(Process.myPid());

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(quitMessage).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Settings returns extras that choose one of three paths: connect to a MIDI
            // controller, restart the app, or, for any other successful return, show the tutorial.
            case ADVANCED_SETTINGS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getBooleanExtra("connectToMidiController", false)) {
                        ((CrossNativeInterface) CrossDJApplication.cross).chooseMidiDevice();
                    } else if (data != null && data.getBooleanExtra("needToQuit", false)) {
                        // Restarts by starting the package's launch intent with CLEAR_TASK and
                        // then killing the current process, so the new instance starts in a fresh
                        // process.
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mStartActivity);
                        Process.killProcess(Process.myPid());
                    } else {
                        displayTutorial();
                    }
                }
                break;
            // A cancelled pick is ignored; a result without a "playerIdx" extra reads as -1 and
            // loads nothing.
            case MY_MIX_REQUEST_CODE:
                if (resultCode != RESULT_OK)
                    return;
                int playerIdx = data.getIntExtra("playerIdx", -1);
                if (playerIdx >= 0)
                    loadTrackInDeck(data, playerIdx);
                break;
            default:
                // Unknown request codes go first to the in-app billing manager, which reports
                // whether it consumed the result.
                if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data))
                    super.onActivityResult(requestCode, resultCode, data);
                else {
                    Log.d("cross", "onActivityResult handled by IABUtil.");
                }
        }
    }

    /**
     * Loads the selected track in the given deck.
     *
     * @param data      The Intent coming from the MyMix Activity.
     * @param playerIdx The playerIdx of the Player to load the track in.
     */
    public void loadTrackInDeck(Intent data, int playerIdx) {
        PlayerFragment playerToLoad = getPlayerFragment(playerIdx);
        if (playerToLoad != null) {
            playerToLoad.onActivityResult(playerIdx, RESULT_OK, data);
        }
    }

    /**
     * Maps deck 0 to the first player fragment and deck 1 to the second; any other index, or any
     * call after onDestroy, gives null.
     */
    public PlayerFragment getPlayerFragment(int playerIdx) {
        PlayerFragment playerFragment = null;
        switch (playerIdx) {
            case 0:
                playerFragment = player1Area;
                break;
            case 1:
                playerFragment = player2Area;
                break;
        }
        return playerFragment;
    }

    private void checkForRating() {
        new RateMeManager(this).run();
    }

    /**
     * The popup can appear only when the app is not the full version and the "show_popup"
     * preference, which defaults to true, has not been turned off.
     */
    private void checkCommercialPopup() {

        //to remove popup in commercial version even from config
        if (!InAppBillingManager.FULL_APP) {
            boolean showPopup = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_popup", true);
            if (showPopup) {
                CommercialPopupManager pmm = new CommercialPopupManager(this);
                pmm.run();
            }
        }
    }

    /**
     * Shows the tutorial overlay and closes the more panel at once, without animation. The panel
     * is parked one container height above, so a later addMoreView slides it down from there.
     */
    protected void displayTutorial() {
        tutoView.setVisibility(View.VISIBLE);
        moreButton.setSelected(false);
        if (mMoreView.getParent() != null) {
            mMoreView.setY(-mMoreContainer.getHeight());
            mMoreContainer.removeView(mMoreView);
        }
    }

    /**
     * Does nothing when the mixers are not set, and moves only the mixer on a side whose sampler
     * frame is visible. Hiding slides it down by its own height; showing returns it to zero
     * offset. Both take 200 ms.
     */
    public void callMixerAnimation(boolean mixerShouldBeHere) {

        if (mixerLeft == null || mixerRight == null)
            return;

        View samplerFrameLeft = player1Area.getPlayerAreaView().findViewById(R.id.sample_frame);
        View samplerFrameRight = player2Area.getPlayerAreaView().findViewById(R.id.sample_frame);


        if (samplerFrameLeft.getVisibility() == View.VISIBLE) {
            if (mixerShouldBeHere)
                mixerLeft.animate().withLayer().translationY(0).setDuration(200).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad)).start();
            else
                mixerLeft.animate().withLayer().translationY(mixerLeft.getHeight()).setDuration(200).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad)).start();
        }
        if (samplerFrameRight.getVisibility() == View.VISIBLE) {
            if (mixerShouldBeHere)
                mixerRight.animate().withLayer().translationY(0).setDuration(200).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad)).start();
            else
                mixerRight.animate().withLayer().translationY(mixerRight.getHeight()).setDuration(200).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad)).start();
        }
    }

    /**
     * Flips the button's selection first, and the new state picks the direction. Opening slides
     * the jog wheel up by its height, with the sampler made visible at the start and the jog wheel
     * gone at the end. Closing reverses this. A false shouldAnimate gives duration 0, an immediate
     * switch used by the tutorial. The first sample bank is loaded lazily on first use.
     */
    protected void switchSamplerView(View btnThatTrigEvent, final View oppositeBtn, View playerAreaView, View mixer, boolean shouldAnimate) {
        final View samplerViewStub = playerAreaView.findViewById(R.id.sample_frame);
        final View jogWheel = playerAreaView.findViewById(R.id.jogwheel_layout);

        boolean isSelected = btnThatTrigEvent.isSelected();
        btnThatTrigEvent.setSelected(!isSelected);

        if (isLayoutTablet) {
            // On tablets the mixer below the deck also moves down by the height of this separator,
            // clearing room for the sampler.
            View mixerSpace = playerAreaView.findViewById(R.id.separator_18);
            SamplerView samplerView = (SamplerView) samplerViewStub.findViewById(R.id.sampler_area);
            if (!samplerView.isBankLoaded())
                samplerView.loadFirstBank();

            if (btnThatTrigEvent.isSelected()) {
                // The edit-beatgrid layout is hidden while the sampler is open; it comes back only
                // through changeEditBeatgridBtnVisibility when the sampler closes.
                playerAreaView.findViewById(R.id.sync_layout).setVisibility(View.GONE);
                jogWheel.animate().withLayer().translationY(-jogWheel.getHeight()).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        samplerViewStub.setVisibility(View.VISIBLE);
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        jogWheel.setVisibility(View.GONE);
                    }
                }).setDuration(shouldAnimate ? 200 : 0).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad)).start();
                mixer.animate().withLayer().translationY(mixerSpace.getHeight()).setDuration(shouldAnimate ? 200 : 0).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad)).start();
            } else {
                jogWheel.animate().withLayer().translationY(0).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        jogWheel.setVisibility(View.VISIBLE);
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The beatgrid check runs only after the sampler is gone, because that
                        // check hides the edit button while the sampler frame is still visible.
                        samplerViewStub.setVisibility(View.GONE);
                        changeEditBeatgridBtnVisibility();

                    }
                }).setDuration(shouldAnimate ? 200 : 0).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad)).start();
                mixer.animate().withLayer().translationY(0).setDuration(shouldAnimate ? 200 : 0).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad)).start();
            }
        } else {
            SamplerView samplerView = (SamplerView) samplerViewStub.findViewById(R.id.sampler_area);
            if (!samplerView.isBankLoaded())
                samplerView.loadFirstBank();


            if (btnThatTrigEvent.isSelected()) {
                playerAreaView.findViewById(R.id.sync_layout).setVisibility(View.GONE);
                jogWheel.animate().withLayer().translationY(-jogWheel.getHeight()).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        samplerViewStub.setVisibility(View.VISIBLE);
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        jogWheel.setVisibility(View.GONE);
                    }
                }).setDuration(shouldAnimate ? 200 : 0).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.accelerate_quad)).start();
            } else {
                jogWheel.animate().withLayer().translationY(0).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        jogWheel.setVisibility(View.VISIBLE);
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        samplerViewStub.setVisibility(View.GONE);
                        changeEditBeatgridBtnVisibility();
                    }
                }).setDuration(shouldAnimate ? 200 : 0).setInterpolator(AnimationUtils.loadInterpolator(getApplication(), android.R.interpolator.decelerate_quad)).start();
            }
        }
    }

    /**
     * Recomputes isInBeatmatcherView from the beatmatcher's visibility. Inside the beatmatcher, a
     * deck's edit-beatgrid layout shows only when its state flag is 2 and its sampler is not
     * visible. Outside it, both layouts are hidden, and a selected one also gets its click handler
     * run.
     */
    protected void changeEditBeatgridBtnVisibility() {

        isInBeatmatcherView = beatMatcherView.getVisibility() == View.VISIBLE;

        View editBeatgridPlayerA = player1Area.getPlayerAreaView().findViewById(R.id.sync_layout);
        View editBeatgridPlayerB = player2Area.getPlayerAreaView().findViewById(R.id.sync_layout);
        View samplerBeatViewA = player1Area.getPlayerAreaView().findViewById(R.id.sample_frame);
        View samplerBeatViewB = player2Area.getPlayerAreaView().findViewById(R.id.sample_frame);
        if (isInBeatmatcherView) {
            editBeatgridPlayerA.setVisibility(CrossDJApplication.deckStateFlags[0] == 2 && samplerBeatViewA.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            editBeatgridPlayerB.setVisibility(CrossDJApplication.deckStateFlags[1] == 2 && samplerBeatViewB.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        } else {
            editBeatgridPlayerA.setVisibility(View.GONE);
            editBeatgridPlayerB.setVisibility(View.GONE);
            if (editBeatgridPlayerA.isSelected())
                editBeatgridPlayerA.callOnClick();
            if (editBeatgridPlayerB.isSelected())
                editBeatgridPlayerB.callOnClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this instance through a static field on the application class; onDestroy sets
        // it back to null.
        CrossDJApplication.mainActivity = this;

        if (remoteControlClientManager != null) {
            remoteControlClientManager.registerMediaControlClient();
        }
        // Watches external MediaStore audio; onResume asks the observer whether the song library
        // needs a resync.
        contentObserver = new CrossContentObserver(new Handler());
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, contentObserver);

        //rate activity pop up
        checkForRating();
        // The rating prompt and the commercial popup both run at every creation; each manager
        // decides on its own whether to show anything.
        checkCommercialPopup();

        // onDestroy nulls the static listener, so a recreated activity needs a fresh one before
        // the master vumeter is bound to it.
        if (volumesListener == null) {
            volumesListener = new VolumesListenerFactory();
        }

        MainCrossDJLayout mainLayout = (MainCrossDJLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(mainLayout);
        isLayoutTablet = getResources().getBoolean(R.bool.isTablet);

        // Only the first creation after a destroy binds the tutorial view; the listener is reset
        // on every creation.
        if (tutoView == null) {
            tutoView = (DynamicTutoView) findViewById(R.id.tuto_view);
        }
        tutoView.setTutoListener(this);

        // The fragments come from the inflated layout, so they can be looked up only after
        // setContentView.
        player1Area = (PlayerFragment) getFragmentManager().findFragmentById(R.id.player1_fragment);
        player2Area = (PlayerFragment) getFragmentManager().findFragmentById(R.id.player2_fragment);
        CrossAnimator slidingOverlayContextLeft = (CrossAnimator) player1Area.getPlayerAreaView().findViewById(R.id.sliding_overlay_context);
        CrossAnimator slidingOverlayContextRight = (CrossAnimator) player2Area.getPlayerAreaView().findViewById(R.id.sliding_overlay_context);

        // Deck indices are set here so that each sliding overlay context addresses its own deck.
        slidingOverlayContextLeft.setPlayerIdx(0);
        slidingOverlayContextRight.setPlayerIdx(1);
        //Init jogscratchListener
        JogWheel jogWheel1 = (JogWheel) player1Area.getPlayerAreaView().findViewById(R.id.jogwheel);
        JogWheel jogWheel2 = (JogWheel) player2Area.getPlayerAreaView().findViewById(R.id.jogwheel);
        // Both jog wheels report scratch start and end to onJogScratchEvent, which shows the
        // beatmatcher while a deck is being scratched.
        jogWheel1.addJogScratchListener(this);
        jogWheel2.addJogScratchListener(this);

        samplerBtn1 = player1Area.getPlayerAreaView().findViewById(R.id.sampler_button);
        samplerBtn2 = player2Area.getPlayerAreaView().findViewById(R.id.sampler_button);

        // Each sampler button controls its own deck's area and mixer; the left button pairs with
        // mixerLeft, the right one with mixerRight.
        samplerBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSamplerView(samplerBtn1, samplerBtn2, player1Area.getPlayerAreaView(), mixerLeft, true);
            }
        });

        samplerBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSamplerView(samplerBtn2, samplerBtn1, player2Area.getPlayerAreaView(), mixerRight, true);

            }
        });

        View mixerFrame = findViewById(R.id.mixer_frame);
        slidingOverlay = new SlidingOverlay(slidingOverlayContextLeft, slidingOverlayContextRight, isLayoutTablet);
        syncMeter = (SyncMeter) findViewById(R.id.sync_meter);
        WaveFormView waveform1 = (WaveFormView) findViewById(R.id.waveform_view1);
        WaveFormView waveform2 = (WaveFormView) findViewById(R.id.waveform_view2);
        beatMatcherView = findViewById(R.id.beatmatcher_layout);
        syncAndBeatMatcherLayout = (SyncAndBeatMatcherLayout) findViewById(R.id.sync_and_beatmatcher_layout);
        // On release, the sync meter toggles the top layout and then re-evaluates the
        // edit-beatgrid buttons against the new layout state. Returning true consumes every touch
        // on the meter.
        syncMeter.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        updateTopLayout();
                        changeEditBeatgridBtnVisibility();

                        break;
                }
                return true;
            }
        });

        // Phone layouts get their beatmatcher spacing from the sizes of other widgets; tablets
        // skip these listeners.
        if (!isLayoutTablet) {

            syncMeter.setOnSyncMeterSizeChangeListener(new SyncMeter.onSyncMeterSizeChangeListener() {
                @Override
                public void onSyncMeterSizeChanged(int sz) {
                    // Each deck's strip search margin is half the sync meter size, e.g. a size of
                    // 120 gives a margin of 60.
                    player1Area.changeStripSearchMargin(sz >> 1);
                    player2Area.changeStripSearchMargin(sz >> 1);
                }
            });

            final CrossButton collectionButtonA = ((CrossButton) player1Area.getPlayerAreaView().findViewById(R.id.collection_button));
            collectionButtonA.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) beatMatcherView.getLayoutParams();
                    ViewGroup.MarginLayoutParams collectionlp = (ViewGroup.MarginLayoutParams) collectionButtonA.getLayoutParams();

                    // The beatmatcher is inset on both sides by the collection button's full
                    // horizontal footprint, e.g. margins of 8, a width of 80 and 8 give 96.
                    int margin = collectionlp.leftMargin + w + collectionlp.rightMargin;
                    lp.leftMargin = margin;
                    lp.rightMargin = margin;
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                }
            });
        }

        // Both decks share a single sync meter, but each deck has its own waveform view.
        player1Area.setSyncMeter(syncMeter);
        player1Area.setWaveFormView(waveform1);
        player2Area.setWaveFormView(waveform2);

        player2Area.setSyncMeter(syncMeter);

        player1Area.setPlayerIdx(0);
        player2Area.setPlayerIdx(1);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Writes first_launch as false on every creation, using a synchronous commit.
        sharedPrefs.edit().putBoolean("first_launch", false).commit();

        // On tablets, deck B's pitch view is moved to the right edge and its jog wheel is placed
        // to the left of that pitch view, mirroring deck A. Passing 0 as an anchor removes the old
        // rule before the new one is added.
        if (isLayoutTablet) {
            mixerLeft = ((MixerView) mixerFrame.findViewById(R.id.mixer_left));
            mixerRight = ((MixerView) mixerFrame.findViewById(R.id.mixer_right));
            mixerLeft.setPlayerIdx(0);
            mixerRight.setPlayerIdx(1);

            pitchViewA = (PitchView) player1Area.getPlayerAreaView().findViewById(R.id.pitch_view);
            pitchViewB = (PitchView) player2Area.getPlayerAreaView().findViewById(R.id.pitch_view);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pitchViewB.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pitchViewA.setPlayerIdx(0);
            pitchViewB.setPlayerIdx(1);
            pitchViewB.setBackground(getResources().getDrawable(R.drawable.pitchview_legacy_background));
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) jogWheel2.getLayoutParams();
            lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.RIGHT_OF, 0);
            lp1.addRule(RelativeLayout.LEFT_OF, R.id.pitch_view);
        } else {
            // Phones take their mixers from the sliding overlay and have no pitch views, so the
            // pitch_slider_range preference changes nothing there.
            mixerLeft = slidingOverlay.mixerLeft;
            mixerRight = slidingOverlay.mixerRight;
            pitchViewA = null;
            pitchViewB = null;
        }

        automixLabel = findViewById(R.id.automix_label);
        crossfader = (CrossSlider) findViewById(R.id.cross_slider);

        // One listener object serves both as the crossfader's touch handler and as the click
        // handler for the two autofade buttons, so both share the same fade engine.
        crossfaderTouchListener = new OnCrossfaderTouchListener(crossfader);
        crossfader.setOnTouchListener(crossfaderTouchListener);

        crossfader.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, int progress) {
                // Sends the slider position to the engine as a fraction of its maximum, e.g.
                // progress 250 of 1000 gives 0.25.
                CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.CROSS_FADER, (double) progress / slider.getMaxProgress());
            }
        });

        crossfader.setOnCrossSliderSizeChangedListener(new CrossSlider.OnCrossSliderSizeChangedListener() {
            @Override
            public void sliderSizeChanged(CrossSlider slider, int w, int h) {
                int[] point = new int[2];
                slider.getLocationOnScreen(point);
                RectF crossfaderZone = new RectF(point[0], point[1], point[0] + w, point[1] + h);
                // Passes the crossfader's on-screen rectangle to the tutorial so it can highlight
                // that zone.
                tutoView.setCrossfaderZone(crossfaderZone);
            }
        });

        final CrossButton autofadeL = ((CrossButton) findViewById(R.id.autofade_crossfader_left));
        autofadeL.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // The arrow is a quarter of the button height, centered. For a button of 80 by 80,
                // sizeArrow is 20 and the rect is (30, 30, 48, 50). The empty state set is added
                // last because a StateListDrawable uses the first matching entry, so selected or
                // pressed shows the white arrow and anything else shows the dark one.
                int sizeArrow = h / 4;
                Rect arrowRect = new Rect((w - sizeArrow) / 2, (h - sizeArrow) / 2, (w + sizeArrow - 4) / 2, (h + sizeArrow) / 2);
                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, 0xff2d2f32, ArrowDrawable.Orientation.left);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.left);

                StateListDrawable arrowStateDrawable = new StateListDrawable();
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{}, arrowDrawable);
                autofadeL.setImageDrawable(arrowStateDrawable);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        final CrossButton autofadeR = ((CrossButton) findViewById(R.id.autofade_crossfader_right));
        autofadeR.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // Same sizing as the left arrow, pointing right.
                int sizeArrow = h / 4;
                Rect arrowRect = new Rect((w - sizeArrow) / 2, (h - sizeArrow) / 2, (w + sizeArrow - 4) / 2, (h + sizeArrow) / 2);
                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, 0xff2d2f32, ArrowDrawable.Orientation.right);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);

                StateListDrawable arrowStateDrawable = new StateListDrawable();
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{}, arrowDrawable);
                autofadeR.setImageDrawable(arrowStateDrawable);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        // A tap on either autofade button goes to the shared listener's onClick, which starts a
        // timed fade toward that side.
        autofadeL.setOnClickListener(crossfaderTouchListener);
        autofadeR.setOnClickListener(crossfaderTouchListener);

        mMoreContainer = (ViewGroup) findViewById(R.id.more_container);
        // Inflated without being attached to the container; it is added only when opened and
        // removed when closed, so its attachment to a parent marks whether the panel is open.
        mMoreView = (MoreView) LayoutInflater.from(this).inflate(R.layout.more_view, mMoreContainer, false);
        mMoreContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keeps a detached panel parked one container height above the top (top minus
                // bottom is negative), so it slides in from above when it is next opened.
                if (mMoreView.getParent() == null) {
                    mMoreView.setY(top - bottom);
                }
            }
        });
        moreButton = (ImageButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selection state records whether the panel is open, so each tap
                // toggles it.
                if (!v.isSelected()) {
                    addMoreView();
                } else {
                    removeMoreView();
                }
            }
        });

        CrossButton tutoButton = (CrossButton) mMoreView.findViewById(R.id.tuto_button);
        tutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual launch clears the flag, so tutorial steps can open and close the more
                // panel.
                tutoLauchedAutomatically = false;
                displayTutorial();
            }
        });

        final View mixBtn = findViewById(R.id.mix_button);
        final CrossButton locBtn = (CrossButton) findViewById(R.id.loc_button);
        final CrossButton fxBtn = (CrossButton) findViewById(R.id.fx_button);

        // Each switch button reports its in-window bounds to the tutorial whenever its layout
        // changes, keeping the tutorial's highlight zones current.
        locBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, slidingOverlay.LOC_VIEW);
            }
        });

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldItalic.ttf");
        fxBtn.setTypeface(tf);

        fxBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, slidingOverlay.FX_VIEW);
            }
        });

        mixBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, slidingOverlay.MIX_VIEW);
            }
        });

        additionalViewsButtons.add(mixBtn);
        additionalViewsButtons.add(locBtn);
        additionalViewsButtons.add(fxBtn);
        // toggleExclusiveView returns whether the overlay actually switched; only then do the
        // buttons change. On a switch, tablets show the mixers when a view is selected and hide
        // them when it is deselected. All three buttons are then cleared, and the tapped one is
        // set to the opposite of its previous state.
        additionalViewsSwitchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selection = v.isSelected();
                if (slidingOverlay.toggleExclusiveView((Integer) v.getTag())) {
                    if (isLayoutTablet)
                        callMixerAnimation(!selection);
                    mixBtn.setSelected(false);
                    locBtn.setSelected(false);
                    fxBtn.setSelected(false);
                    v.setSelected(!selection);
                }
            }
        };

        // The master vumeter occupies slot 0 of the shared volumes listener.
        Vumeter masterMeter = (Vumeter) findViewById(R.id.master_vumeter);
        masterMeter.setVolumeColor(Color.WHITE);
        volumesListener.setVumeter(0, masterMeter);

        // The tags must be set before any click, because the listener and the tutorial callbacks
        // cast each tag to Integer.
        mixBtn.setTag(slidingOverlay.MIX_VIEW);
        locBtn.setTag(slidingOverlay.LOC_VIEW);
        fxBtn.setTag(slidingOverlay.FX_VIEW);
        mixBtn.setOnClickListener(additionalViewsSwitchListener);
        locBtn.setOnClickListener(additionalViewsSwitchListener);
        fxBtn.setOnClickListener(additionalViewsSwitchListener);

        // Both this activity and the more panel follow automix start and stop; both registrations
        // are removed in onDestroy.
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        if (automixEngine != null) {
            automixEngine.registerAutomixStateListener(this);
            automixEngine.registerAutomixStateListener(mMoreView);
            automixEngine.setActivityComponents(this);
        }
        //clear up
        previousAudioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("audio_mix_mode", 0);
        editor.commit();

        // Replays each stored setting through the change handler so the engine and the views start
        // out matching the saved preferences; the pitch range applies only where pitch views
        // exist.
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
        onSharedPreferenceChanged(sharedPrefs, "master_limiter");
        onSharedPreferenceChanged(sharedPrefs, "eq_preset");
        onSharedPreferenceChanged(sharedPrefs, "sampler_quantize");
        onSharedPreferenceChanged(sharedPrefs, "auto_gain");
        onSharedPreferenceChanged(sharedPrefs, "quantize_on");
        onSharedPreferenceChanged(sharedPrefs, "keylock_on");
        onSharedPreferenceChanged(sharedPrefs, "crossfader_mode");
        onSharedPreferenceChanged(sharedPrefs, "crossfader_cut");
        onSharedPreferenceChanged(sharedPrefs, "invert_split");
        onSharedPreferenceChanged(sharedPrefs, "decoder_speed");
        onSharedPreferenceChanged(sharedPrefs, "google_decoder");
        if (isLayoutTablet)
            onSharedPreferenceChanged(sharedPrefs, "pitch_slider_range");

        // The headset receiver writes audio_mix_mode, and that write comes back through the
        // preference listener registered above.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetIntentReceiver = new HeadsetIntentReceiver(sharedPrefs);
        registerReceiver(headsetIntentReceiver, filter);
        registerNativeListeners();
    }

    /* Passes the on-window bounds of a switch button to the tutorial view */
    private void updateSwitchButtonPositionForTutorial(View v, int w, int h, int indexSwitchBtn) {
        int[] point = new int[2];
        v.getLocationInWindow(point);
        Rect switchBtnZone = new Rect(point[0], point[1], point[0] + w, point[1] + h);
        if (indexSwitchBtn == slidingOverlay.LOC_VIEW) {
            tutoView.setLocSwitchBtnZone(switchBtnZone);
        } else if (indexSwitchBtn == slidingOverlay.MIX_VIEW) {
            tutoView.setMixSwitchBtnZone(switchBtnZone);
        } else if (indexSwitchBtn == slidingOverlay.FX_VIEW) {
            tutoView.setFxSwitchBtnZone(switchBtnZone);
        }
    }


    // Called by name from the native layer
    @SuppressWarnings("unused")
    private void openCollectionListener(int UNUSED) {

        Intent collectionIntent = new Intent(this, CollectionActivity.class);
        collectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        collectionIntent.putExtra("PlayerIdx", 10);
        collectionIntent.putExtra("fragmentState", PlayerFragment.fragmentState);

        startActivityForResult(collectionIntent, MY_MIX_REQUEST_CODE);
    }

    /* ------------------------------------ RECORDER LISTENER ----------------------------------------------------*/

    private void recorderStateChanged(int mode) {

        if (mode == 0) {
            Drawable bgNoRecord = getResources().getDrawable(R.drawable.triangle);
            moreButton.setBackground(bgNoRecord);

            if (mMoreView != null) {
                getPlayerFragment(0).unregisterInfoMixListener(true);
                getPlayerFragment(1).unregisterInfoMixListener(true);
            }
        } else {
            Drawable recordDrawable = getResources().getDrawable(R.drawable.triangle_blank);
            moreButton.setBackground(recordDrawable);

            if (mMoreView != null) {
                getPlayerFragment(0).registerInfoMixListener(mMoreView, true);
                getPlayerFragment(1).registerInfoMixListener(mMoreView, true);
            }

        }
    }

    /**
     * Attaches the panel if needed and slides it to y 0 over 400 ms; it also shows the mixers and
     * marks the more button as selected.
     */
    private void addMoreView() {

        if (mMoreView.getParent() == null) {
            mMoreContainer.addView(mMoreView);
        }
        mMoreView.animate().y(0).setDuration(400).setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.decelerate_cubic));

        callMixerAnimation(true);
        if (!moreButton.isSelected())
            moreButton.setSelected(true);
    }

    /**
     * Slides the panel up by the container height and detaches it only when the animation ends, so
     * it stays visible while it moves. On tablets the mixers are hidden only when the player view
     * is in front; the other overlay views keep them shown.
     */
    private void removeMoreView() {
        if (mMoreView.getParent() != null) {
            mMoreView.animate().y(-mMoreContainer.getHeight()).setDuration(400).setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.accelerate_cubic)).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mMoreContainer.removeView(mMoreView);
                }
            });

            if (isLayoutTablet && slidingOverlay.currentIndex == slidingOverlay.PLAYER_VIEW)
                callMixerAnimation(false);

            if (moreButton.isSelected())
                moreButton.setSelected(false);
        }
    }

    /**
     * Every menu item opens the settings screen, whatever item was chosen.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, ADVANCED_SETTINGS_REQUEST_CODE);
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Engine callback bound with "(D)V"; it scales a 0..1 value by 1000, e.g. 0.25 becomes
     * progress 250.
     */
    public void crossfaderListener(double crossValue) {
        crossfader.setProgress((int) (crossValue * 1000));
    }

    public CrossSlider getCrossfader() {
        return crossfader;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * The strings are the Java method name and its JNI type descriptor: (I)V takes an int, (D)V a
     * double, and ([FI)V a float array plus an int, all returning void. A descriptor that does not
     * match the method would break the binding.
     */
    protected void registerNativeListeners() {
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER, "state", "CrossDJActivity", "recorderStateChanged", "(I)V", this);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "cross_fader", "CrossDJActivity", "crossfaderListener", "(D)V", this);

        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "vu_meters", "VolumesListenerFactory", "volumesListener", "([FI)V", volumesListener);
        nativeListenersRegistered = true;
    }

    /**
     * Removes registrations by target and receiver object, including the browse command added in
     * onResume.
     */
    protected void unRegisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, this);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.RECORDER, this);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, volumesListener);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, this);

        nativeListenersRegistered = false;
    }

    @Override
    protected void onDestroy() {
        // Teardown clears notifications and system registrations first and the engine and automix
        // listeners next; fields are nulled last, so later callbacks find nothing to touch.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if (remoteControlClientManager != null) {
            remoteControlClientManager.unRegisterMediaControlClient();
        }

        CrossDJApplication.mainActivity = null;

        unregisterReceiver(headsetIntentReceiver);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        unRegisterNativeListeners();
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        if (automixEngine != null) {
            automixEngine.unRegisterAutomixStateListener(this);
            automixEngine.unRegisterAutomixStateListener(mMoreView);
        }
        if (mMoreView != null) {
            mMoreView.unregisterNativeListeners();
        }

        headsetIntentReceiver = null;
        // Resetting the statics lets the next onCreate bind new views and a new volumes listener,
        // instead of reusing objects from the destroyed layout.
        tutoView = null;

        volumesListener = null;
        getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver = null;
        mHandler = null;
        mMoreContainer = null;
        mMoreView = null;
        mixerLeft = null;
        mixerRight = null;
        player1Area = null;
        player2Area = null;
        syncMeter = null;
        syncAndBeatMatcherLayout = null;
        beatMatcherView = null;
        crossfaderTouchListener = null;
        crossfader = null;
        automixLabel = null;
        mMoreContainer = null;
        additionalViewsButtons.clear();
        additionalViewsButtons = null;
        additionalViewsSwitchListener = null;
        slidingOverlay = null;
        pitchViewA = null;
        pitchViewB = null;
        topLayoutRunnable = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the browse callback while in the background; onResume registers it again.
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AutomixEngine automix = ((CrossDJApplication) getApplication()).automixEngine;
        if (automix != null) {
            // Re-syncs the crossfader's automix look, since automix may have started or stopped
            // while this screen was hidden.
            updateCrossFadeAutomix(automix.isAutomixStarted());
        }

        // Resyncs the song library only when the MediaStore observer flagged a change.
        if (contentObserver != null && contentObserver.shouldResync()) {
            SongsSynchronizer songsSynchro = new SongsSynchronizer(this);
            songsSynchro.execute();
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            // Every successful solo request is counted, so onTrimMemory can release each one; a
            // failure is logged and still counted.
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
        } catch (Exception e) {
            Log.i("solo", "Exception ");
        }
        soloCounter++;

        displayNotification(this);


        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "browse", "CrossDJActivity", "openCollectionListener", "(I)V", this);
    }

    /**
     * Static helper that shows a cancelable message with one OK button, which dismisses it.
     */
    public static final void showMessage(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Mode 1 is the autofade mode, so the two autofade arrow buttons are visible only in that
        // mode.
        if (key.equals("crossfader_mode")) {
            crossfaderTouchListener.setCrossfaderMode(sharedPreferences.getInt(key, 1));

            View autofadeL = findViewById(R.id.autofade_crossfader_left);
            View autofadeR = findViewById(R.id.autofade_crossfader_right);
            if (autofadeL != null && autofadeR != null) {
                if (sharedPreferences.getInt("crossfader_mode", 1) == 1) {
                    autofadeL.setVisibility(View.VISIBLE);
                    autofadeR.setVisibility(View.VISIBLE);
                } else {
                    autofadeL.setVisibility(View.GONE);
                    autofadeR.setVisibility(View.GONE);
                }
            }
        } else if (key.equals("crossfader_cut")) {
            // A stored value of 1 makes a cut tap jump to the opposite side instead of the middle.
            crossfaderTouchListener.setCrossfaderCutBehavior(sharedPreferences.getInt(key, 0) == 1);
        } else if (key.equals("master_limiter")) {
            boolean isMasterLimited = sharedPreferences.getBoolean(key, false);
            CrossDJApplication.cross.setMasterLimiter(isMasterLimited);
        } else if (key.equals("eq_preset")) {
            CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.EQ_PRESET, sharedPreferences.getInt(key, 0));
        } else if (key.equals("sampler_quantize")) {
            CrossDJApplication.cross.setSamplerQuantize(sharedPreferences.getInt(key, 0));
        } else if (key.equals("auto_gain")) {
            boolean autoGainOn = sharedPreferences.getBoolean(key, false);
            CrossDJApplication.cross.setAutoGain(autoGainOn);
        } else if (key.equals("decoder_speed")) {
            // decoder_speed defaults to 1, so high-speed decoding is on until the preference is
            // set to 0.
            AudioCodec.highSpeedDecoding = sharedPreferences.getInt(key, 1) > 0;
        } else if (key.equals("google_decoder")) {
            AudioCodec.shouldUseGoogleDecoder = sharedPreferences.getInt(key, 0) > 0;
        } else if (key.equals("pitch_slider_range")) {
            if (pitchViewA != null) {
                int pitchRange = sharedPreferences.getInt(key, 16);
                pitchViewA.setPitchRange(pitchRange);
                pitchViewB.setPitchRange(pitchRange);
            }
        } else if (key.equals("quantize_on")) {
            //quantize goes here
            CrossDJApplication.cross.setSnapAndQuantize(sharedPreferences.getBoolean(key, true));
            // Keeps the more panel's quantize button in step with the stored flag.
            mMoreView.findViewById(R.id.quantizeButtonId).setSelected(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("keylock_on")) {
            // Key lock is applied to both decks only when the "key_lock" pack has been purchased;
            // otherwise the preference has no effect.
            if (InAppBillingManager.isPackPurchased("key_lock")) {
                CrossDJApplication.cross.setPlayerParameter(0, CrossInstanceAbstraction.PlayerParameter.PITCH_MODE, sharedPreferences.getBoolean(key, false) ? 1.0 : 0.0);
                CrossDJApplication.cross.setPlayerParameter(1, CrossInstanceAbstraction.PlayerParameter.PITCH_MODE, sharedPreferences.getBoolean(key, false) ? 1.0 : 0.0);
            }
        } else if (key.equals("audio_mix_mode")) {
            // Mode 1 shows the cueing controls and monitor buttons. Mode 2 hides the crossfader
            // layout, the A/B gains and the mixer thumbs, and disables recording. Mode 0 turns all
            // of these off, except that the crossfader, the gains and the thumbs stay visible.
            int audioMixMode = sharedPreferences.getInt(key, 0);
            CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.MIX_MODE, audioMixMode);
            mMoreView.setShowCueingControls(audioMixMode == 1);
            mixerLeft.setShowMonitorButton(audioMixMode == 1);
            mixerRight.setShowMonitorButton(audioMixMode == 1);
            mMoreView.setShowGainsAB(audioMixMode != 2);
            View crossfaderLayout = findViewById(R.id.crossfader_layout);
            crossfaderLayout.setVisibility(audioMixMode == 2 ? View.GONE : View.VISIBLE);
            mixerLeft.setHideMixerThumbs(audioMixMode == 2);
            mixerRight.setHideMixerThumbs(audioMixMode == 2);

            //for stereo cuting record
            if (CrossDJApplication.cross.getRecorder() != null)
                CrossDJApplication.cross.getRecorder().disableRecord(audioMixMode == 2);
        } else if (key.equals("invert_split")) {
            CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.INVERT_SPLIT_MONO, sharedPreferences.getBoolean(key, false) ? 1.0 : 0.0);
        }
    }


    @Override
    public void onJogScratchEvent(boolean hasStartedScratch, int PlayerIdx) {

        // Reacts only outside the beatmatcher view and only for a deck whose state flag is 2.
        if (!isInBeatmatcherView && CrossDJApplication.deckStateFlags[PlayerIdx] == 2) //not Beatmather mode
        {
            boolean beatMatcherVisible = beatMatcherView.getVisibility() == View.VISIBLE;

            // Trace: a first scratch shows the beatmatcher if it is hidden (mode 1). Release
            // schedules the hide for 1000 ms later (mode 2). A new scratch within that second
            // cancels the hide and goes back to mode 1. The runnable finally resets the mode to 0.
            if (hasStartedScratch && scratchMode == 0) // first scratch
            {
                if (!beatMatcherVisible)
                    updateTopLayout();
                scratchMode = 1;
            } else if (scratchMode == 1 && !hasStartedScratch) // scratch end
            {
                scratchMode = 2;
                if (beatMatcherVisible)
                    mHandler.postDelayed(topLayoutRunnable, 1000);
            } else if (hasStartedScratch && scratchMode == 2) {
                mHandler.removeCallbacks(topLayoutRunnable);
                scratchMode = 1;
            }
        }
    }

    /**
     * Toggles the beatmatcher from its current visibility: a hidden one is requested to show, and
     * a visible one to hide. Both decks receive that visibility and a fade-in animation. Calls
     * after onDestroy return early because the views are null.
     */
    private void updateTopLayout() {
        if (beatMatcherView == null || syncAndBeatMatcherLayout == null)
            return;

        int stripSearchVisibility = beatMatcherView.getVisibility();
        Animation fadeAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        syncAndBeatMatcherLayout.shouldShowBeatmatcher(stripSearchVisibility != View.VISIBLE);

        if (player1Area != null && player2Area != null) {
            player1Area.setTopLayoutVisibility(stripSearchVisibility, fadeAnimation);
            player2Area.setTopLayoutVisibility(stripSearchVisibility, fadeAnimation);
        }
    }

    /*  TutoListener callbacks */

    @Override
    public void needToCallLocatorView() {
        for (View btn : additionalViewsButtons) {
            if (((Integer) btn.getTag()) == slidingOverlay.LOC_VIEW)
                btn.setSelected(true);
            else
                btn.setSelected(false);
        }
        if (slidingOverlay.currentIndex != slidingOverlay.LOC_VIEW) {
            slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.LOC_VIEW);
        }
    }


    /**
     * Same as the locator step, for the mixer view.
     */
    @Override
    public void needToCallMixerView() {
        for (View btn : additionalViewsButtons) {
            if (((Integer) btn.getTag()) == slidingOverlay.MIX_VIEW)
                btn.setSelected(true);
            else
                btn.setSelected(false);
        }

        if (slidingOverlay.currentIndex != slidingOverlay.MIX_VIEW) {
            slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.MIX_VIEW);
        }
    }


    /**
     * Same as the locator step, for the fx view.
     */
    @Override
    public void needToCallFxView() {
        for (View btn : additionalViewsButtons) {
            if ((Integer) btn.getTag() == slidingOverlay.FX_VIEW)
                btn.setSelected(true);
            else
                btn.setSelected(false);
        }

        if (slidingOverlay.currentIndex != slidingOverlay.FX_VIEW) {
            slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.FX_VIEW);
        }
    }


    /**
     * Resets to the bare deck view: clears every overlay button, shows the player view, closes any
     * open sampler instantly and hides both edit-beatgrid controls.
     */
    @Override
    public void needToCallPlayerView() {
        for (View btn : additionalViewsButtons) {
            btn.setSelected(false);
        }
        slidingOverlay.toggleViewWithNoAnimation(slidingOverlay.PLAYER_VIEW);
        if (samplerBtn1 != null && (samplerBtn1.isSelected() || samplerBtn2.isSelected())) {
            if (samplerBtn1.isSelected())
                switchSamplerView(samplerBtn1, samplerBtn2, player1Area.getPlayerAreaView(), mixerLeft, false);
            if (samplerBtn2.isSelected())
                switchSamplerView(samplerBtn2, samplerBtn1, player2Area.getPlayerAreaView(), mixerRight, false);
        }


        player1Area.manageEditBeatGridVisibility(false, false);
        player2Area.manageEditBeatGridVisibility(false, false);

    }


    @Override
    public void needToCallMoreView(boolean pressed) {
        // Opens or closes the panel without animation, parking a closed panel above the container
        // the same way removeMoreView does.
        if (!tutoLauchedAutomatically) { //avoid to interact with top view (if we open more tuto view and click on top view, the latter disapear and then tuto task become undetermined)
            moreButton.setSelected(pressed);
            if (pressed) {
                if (mMoreView.getParent() == null) {
                    mMoreView.setY(0);
                    mMoreContainer.addView(mMoreView);
                }
            } else if (mMoreView.getParent() != null) {
                mMoreView.setY(-mMoreContainer.getHeight());
                mMoreContainer.removeView(mMoreView);
            }
        }
    }


    @Override
    public void needToCallSetMasterDownBeatView(boolean sync) {
        // Acts on deck A only. With sync true, the cue button is selected and the master downbeat
        // button replaces the sync button; with false, the original state returns.
        View playerA = getPlayerFragment(0).getPlayerAreaView();
        if (playerA != null) {
            View cueButton = playerA.findViewById(R.id.button_cue);
            View masterDownBeatBtn = playerA.findViewById(R.id.master_downbeat_button);
            View syncButton = playerA.findViewById(R.id.button_sync);
            if (sync) {
                cueButton.setSelected(true);
                masterDownBeatBtn.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.GONE);
            } else {
                cueButton.setSelected(false);
                masterDownBeatBtn.setVisibility(View.GONE);
                syncButton.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void needToCallPrecueingView(boolean precueing) {
        // In mix mode 1 the monitor buttons follow the preference, so the tutorial toggles the
        // left monitor button only in the other modes.
        if (mixerLeft != null &&
                PreferenceManager.getDefaultSharedPreferences(this).getInt("audio_mix_mode", 0) != 1) {
            mixerLeft.setShowMonitorButton(precueing);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateCrossFadeAutomix(boolean isAutomixStarted) {
        if (crossfader != null) {
            if (!isLayoutTablet) {
                int cap = isAutomixStarted ? 0xffa4c739 : 0xffe5e5e5;
                int ring = isAutomixStarted ? 0xffe5e5e5 : 0xff808080;
                crossfader.setDefaultThumbColors(ring, cap);
            } else {
                if (isAutomixStarted) {
                    crossfader.setThumb(getResources().getDrawable(R.drawable.thumb_crossfader_automix));
                } else {
                    crossfader.setThumb(getResources().getDrawable(R.drawable.thumb_crossfader));
                }
            }
            automixLabel.setVisibility(isAutomixStarted ? View.VISIBLE : View.GONE);
        }
    }

    public void startAutomix() {
        boolean loadFirstTrack = false;
        // When both decks have state 0, or the automix list has no tracks, the controller is asked
        // to load the first track; if that fails, nothing starts.
        if ((CrossDJApplication.deckStateFlags[0] == 0 &&
                CrossDJApplication.deckStateFlags[1] == 0) ||
                AutomixController.getInstance().getTrackNumber() <= 0) {
            if (!AutomixController.getInstance().initWithFirstTrack(this)) {
                return;
            }
            loadFirstTrack = true;
        }

        int startPosition = AutomixController.getInstance().getAutomixPositionStart();
        int playerIdx = AutomixController.getInstance().getLastPlayerIndex();
        // Records which deck's loaded-track string is now the automix track, chosen by the
        // controller's last player index.
        CollectionActivity.trackAutomixPlayingStr = playerIdx == 0 ? CollectionActivity.trackLoadedPlayerAStr : CollectionActivity.trackLoadedPlayerBStr;
        ((CrossDJApplication) getApplication()).automixEngine.startAutoMix(startPosition, playerIdx, loadFirstTrack, this);

        String automixDesc = AutomixController.getInstance().getAutomixPlayDesc();
        Toast.makeText(this, automixDesc, Toast.LENGTH_LONG).show();
    }

    public void stopAutomix() {
        // Stops the controller's playlist before the engine and then clears the automix track
        // marker.
        AutomixController.getInstance().stopPlaylist();
        ((CrossDJApplication) getApplication()).automixEngine.stopAutoMix();
        CollectionActivity.trackAutomixPlayingStr = null;
    }

    public void shuffleAutomix(boolean shuffle) {
        ((CrossDJApplication) getApplication()).automixEngine.setShuffle(shuffle);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Once the UI is hidden or memory pressure is higher, it releases every counted solo
        // request. An exception ends the loop and leaves the rest of the count for a later trim.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                while (soloCounter > 0) {
                    mgr.setStreamSolo(AudioManager.STREAM_MUSIC, false);
                    soloCounter--;
                }
            } catch (Exception e) {
                Log.i("solo", "Exception ");
            }
        }
    }

    @Override
    public void automixChanged(boolean automixStarted) {
        updateCrossFadeAutomix(automixStarted);
    }

    /**
     * Modes: 0 cut, 1 autofade, 2 touch. While in move mode the handler returns false, so the
     * slider's own touch handling drags the thumb; otherwise it consumes the touch and moves the
     * slider itself.
     */
    private class OnCrossfaderTouchListener implements View.OnClickListener, View.OnTouchListener, InterpolatorEngine.Listener {

        private boolean isInMoveMode = false;
        private boolean wasInLeftSide = false;

        private boolean isOpposite = false;

        private CrossSlider crossfader;
        private int crossFaderMode = 0;
        private int midProgress;

        final int modeCut = 0;
        final int modeAutofade = 1;
        final int modeTouch = 2;

        InterpolatorEngine autoFadeEngine = new InterpolatorEngine(this);

        public OnCrossfaderTouchListener(CrossSlider crossfader) {
            // The middle position is read once here, at construction.
            midProgress = crossfader.getMidProgress();
            this.crossfader = crossfader;
        }

        public void setCrossfaderMode(int mode) {
            crossFaderMode = mode;
        }

        public void setCrossfaderCutBehavior(boolean isOpposite) {
            this.isOpposite = isOpposite;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean consume = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Grabbing the thumb always enters move mode and stops any running autofade
                    // without finishing it, so the finger takes over from the fade.
                    Rect thumbBounds = crossfader.getThumbRect();
                    if (thumbBounds.contains((int) event.getX(), (int) event.getY())) {
                        isInMoveMode = true;
                        if (autoFadeEngine.isFading) {
                            autoFadeEngine.stop(false);
                        }
                    } else {
                        if (crossFaderMode == modeCut) {
                            float x = event.getX();
                            // Cut mode is momentary. A touch on the track jumps away and the
                            // release returns to the side the fader started on. Example: progress
                            // 200 below a middle of 500 with isOpposite set jumps to the maximum
                            // on touch and back to the minimum on release.
                            wasInLeftSide = crossfader.getProgress() < midProgress;

                            final int left = crossfader.getPaddingLeft();
                            final int right = crossfader.getWidth() - crossfader.getPaddingRight();
                            // The touchable span is the padded track widened by the thumb offset
                            // on both ends.
                            if (x >= left - crossfader.getThumbOffset() && x <= right + crossfader.getThumbOffset()) {
                                if (isOpposite) {
                                    if (wasInLeftSide) {
                                        crossfader.goToMaxProgress();
                                    } else {
                                        crossfader.goToMinProgress();
                                    }
                                } else {
                                    crossfader.goToMidProgress();
                                }
                            }
                        } else if (crossFaderMode == modeAutofade) {
                            // Only touches within 36 dp of either end start a fade; at a density
                            // of 2.0 that is 72 px. Touches in between do nothing.
                            float dp = CrossDJActivity.this.getResources().getDisplayMetrics().density;
                            if ((int) event.getX() < 36.0F * dp) {// 36dp
                                autoFadeToLeft();
                            } else if ((int) event.getX() > crossfader.getWidth() - 36.0F * dp) {
                                autoFadeToRight();
                            }
                        } else if (crossFaderMode == modeTouch) {
                            // Touch mode hands any touch straight to the slider.
                            isInMoveMode = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isInMoveMode) {
                        isInMoveMode = false;
                    } else if (crossFaderMode == modeCut) {
                        if (wasInLeftSide) {
                            crossfader.goToMinProgress();
                        } else {
                            crossfader.goToMaxProgress();
                        }
                    }
                    break;
            }
            // Returning false lets the slider's own onTouchEvent handle the drag.
            if (isInMoveMode) {
                consume = false;
            }
            return consume;
        }

        /**
         * Duration scales with the remaining distance: with the default of 5 s and a start at 0.4,
         * the fade to 1.0 takes 5000 × 0.6 = 3000 ms. Any running fade is stopped first.
         */
        protected void autoFadeToRight() {
            autoFadeEngine.stop(true);
            double fadeInitialPos = (double) crossfader.getProgress() / crossfader.getMaxProgress();
            double fadeDuration = PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).getInt("automix_fade_duration", 5) * 1000;
            fadeDuration *= Math.abs(1.0 - fadeInitialPos);
            autoFadeEngine.start(fadeInitialPos, 1.0, fadeDuration);
        }

        /**
         * Mirror of autoFadeToRight; from 0.4 the fade to 0.0 takes 5000 × 0.4 = 2000 ms.
         */
        protected void autoFadeToLeft() {
            autoFadeEngine.stop(true);
            double fadeInitialPos = (double) crossfader.getProgress() / crossfader.getMaxProgress();
            double fadeDuration = PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).getInt("automix_fade_duration", 5) * 1000;
            fadeDuration *= Math.abs(0.0 - fadeInitialPos);
            autoFadeEngine.start(fadeInitialPos, 0.0, fadeDuration);
        }

        @Override
        public void interpolatorNewValue(InterpolatorEngine autoFadeEngine, final double value) {
            // Engine values are applied on the UI thread, so the engine parameter is set from the
            // same thread as the slider's own updates.
            CrossDJActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CrossDJApplication.cross.setMixerParameter(CrossInstanceAbstraction.MixerParameter.CROSS_FADER, value);
                }
            });
        }

        @Override
        public void interpolatorFinished(final InterpolatorEngine autoFadeEngine) {
            //post Runnable to keep listener in main thread
            (new Handler(CrossDJActivity.this.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Stopping is posted to the main looper rather than done inside the engine's
                    // own callback.
                    autoFadeEngine.stop(false);
                }
            });
        }

        @Override
        public void interpolatorStopped(InterpolatorEngine autoFadeEngine) {

        }

        @Override
        public void onClick(View v) {
            // The button id picks the fade direction.
            switch (v.getId()) {
                case R.id.autofade_crossfader_left:
                    autoFadeToLeft();
                    break;
                case R.id.autofade_crossfader_right:
                    autoFadeToRight();
                    break;
            }
        }
    }

    /**
     * Connects the decks to lock screen and Bluetooth media controls through a
     * RemoteControlClient, and tracks which deck those controls currently reflect.
     */
    public class RemoteControlClientManager {

        int currentPlayerIdx = -1;
        private ComponentName eventReceiver = null;
        private RemoteControlClient remoteControlClient = null;

        /**
         * Unregisters first, so the client is rebuilt on each call. It requests music focus,
         * registers the media button receiver, creates the client and allows play and play/pause.
         * Failures are logged and swallowed, which can leave the client null.
         */
        public void registerMediaControlClient() {
            // Stop listening from previous event receiver.
            unRegisterMediaControlClient();
            try {
                //-- Register Media Button Event Receiver Programmatically
                eventReceiver = new ComponentName(getPackageName(), MediaControlIntentReceiver.class.getName());
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                audioManager.registerMediaButtonEventReceiver(eventReceiver);
                if (remoteControlClient == null) {
                    // build the PendingIntent for the remote control client
                    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    mediaButtonIntent.setComponent(eventReceiver);
                    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
                    // create and register the remote control client
                    remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                    audioManager.registerRemoteControlClient(remoteControlClient);
                }
                remoteControlClient.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            } catch (Exception e) {
                Log.i("registerMediaControlClient", "Exception ");
            }
        }

        /**
         * A BitmapDrawable returns its own bitmap; any other drawable is drawn into a new
         * ARGB_8888 bitmap of its intrinsic size.
         */
        public Bitmap drawableToBitmap(Drawable drawable) {
            Bitmap bitmap = null;

            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                return bitmapDrawable.getBitmap();
            }

            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }


        /**
         * Points media button handling at the given deck and writes its title as metadata. It
         * needs a registered client, because remoteControlClient is used without a null check.
         */
        public void setInfo(int playerIdx, String title) {
            currentPlayerIdx = playerIdx;
            MediaControlIntentReceiver.playerFragment = getPlayerFragment(playerIdx);

            RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);

            metadataEditor.apply();

        }

        /**
         * Playback state is forwarded only for the deck last passed to setInfo; updates from the
         * other deck are dropped.
         */
        public void setRemoteMediaControlState(int playerIdx, int state) {
            if (remoteControlClient != null && playerIdx == currentPlayerIdx)
                remoteControlClient.setPlaybackState(state);
        }

        public void unRegisterMediaControlClient() {
            try {
                if (remoteControlClient != null) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(null);
                    audioManager.unregisterMediaButtonEventReceiver(eventReceiver);
                    audioManager.unregisterRemoteControlClient(remoteControlClient);
                }
            } catch (Exception e) {
                Log.i("registerMediaControlClient", "Exception ");
            } finally {
                // The finally block clears every field even when unregistration throws, so the
                // next registration starts from scratch.
                remoteControlClient = null;
                eventReceiver = null;
                currentPlayerIdx = -1;
                MediaControlIntentReceiver.playerFragment = null;
            }
        }

    }

    /**
     * Switches the mix mode when a headset is plugged or unplugged. Each write goes to the
     * preferences and so reaches onSharedPreferenceChanged through the registered listener.
     */
    private class HeadsetIntentReceiver extends BroadcastReceiver {
        private SharedPreferences sharedPrefs;

        HeadsetIntentReceiver(SharedPreferences _sharedPrefs) {
            sharedPrefs = _sharedPrefs;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                // Any state other than 1, including a missing extra (-1), counts as unplugged and
                // forces mix mode 0.
                if (state != 1) //Headset is not plugged in
                {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("audio_mix_mode", 0);
                    editor.commit();
                } else {
                    if (previousAudioMixMode != 0) {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt("audio_mix_mode", previousAudioMixMode);
                        editor.commit();
                    }
                }
                // Cleared after any headset event, so the mode saved in onCreate is restored at
                // most once, by the first plug-in event.
                previousAudioMixMode = 0;
            }
        }
    }
}
