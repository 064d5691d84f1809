package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;

import java.util.ArrayList;

/**
 * Plays the automix playlist: the next track waits in the idle deck; when the playing track has
 * no more than automix_fade_duration seconds left, the idle deck starts and the crossfader fades
 * to it. Once there, the deck left behind stops and takes the following track. Automix ends
 * with the playlist's last track, or when stopped.
 */
public class AutomixEngine implements InterpolatorEngine.Listener {

    public interface AutomixStateListener {
        void automixChanged(boolean automixStarted);
    }

    private final Context mContext;
    private final Handler mHandler;
    private final ArrayList<AutomixStateListener> mListeners = new ArrayList<AutomixStateListener>();
    private final InterpolatorEngine mFader = new InterpolatorEngine(this);
    private CrossDJActivity mActivity;
    private boolean mStarted;
    /** The deck playing the current track. */
    private int mPlayerIdx;
    /** The track waiting in the other deck, or null. */
    private Intent mNextTrack;

    public AutomixEngine(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    public void registerAutomixStateListener(AutomixStateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterAutomixStateListener(AutomixStateListener listener) {
        mListeners.remove(listener);
    }

    public void setActivityComponents(CrossDJActivity activity) {
        mActivity = activity;
    }

    public boolean isAutomixStarted() {
        return mStarted;
    }

    /**
     * Plays the playlist's track at startPosition, already loaded in playerIdx (just loaded when
     * loadFirstTrack), and brings the crossfader to that deck; the other deck then takes the next
     * track.
     */
    public void startAutoMix(int startPosition, int playerIdx, boolean loadFirstTrack, CrossDJActivity activity) {
        mActivity = activity;
        mStarted = true;
        mPlayerIdx = playerIdx;
        mNextTrack = null;
        CrossDJApplication.cross.registerListener(CBTarget.PLAYER_A, "position", "AutomixEngine", "positionA", "(D)V", this);
        CrossDJApplication.cross.registerListener(CBTarget.PLAYER_B, "position", "AutomixEngine", "positionB", "(D)V", this);
        CrossDJApplication.cross.setPlayerState(playerIdx, PlayerState.PLAY);
        fadeTo(playerIdx);
        notifyListeners();
    }

    /** The decks play on; only the mixing stops. */
    public void stopAutoMix() {
        mStarted = false;
        mNextTrack = null;
        mFader.stop(false);
        CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_A, this);
        CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_B, this);
        notifyListeners();
    }

    /** The track waiting in the idle deck is replaced when the new order puts another one next. */
    public void setShuffle(boolean shuffle) {
        AutomixController.getInstance().setShuffle(shuffle);
        if (mNextTrack != null && !mFader.isFading && AutomixController.getInstance().getNextTrack() != mNextTrack) {
            loadNextTrack();
        }
    }

    public void positionA(double position) {
        positionChanged(0, position);
    }

    public void positionB(double position) {
        positionChanged(1, position);
    }

    private void positionChanged(int playerIdx, double position) {
        if (playerIdx != mPlayerIdx || mFader.isFading) {
            return;
        }
        if (mNextTrack == null) {
            if (position >= 1.0) {
                mActivity.stopAutomix();
            }
            return;
        }
        Intent track = AutomixController.getInstance().getTrack();
        double duration = track.getLongExtra(CollectionActivity.TRACK_DURATION, 0);
        if (duration - position * duration <= fadeDuration()) {
            int next = 1 - mPlayerIdx;
            CrossDJApplication.cross.setPlayerState(next, PlayerState.PLAY);
            AutomixController.getInstance().moveToNextTrack(next);
            CollectionActivity.trackAutomixPlayingStr = mNextTrack.getStringExtra(CollectionActivity.TRACK_ID);
            mPlayerIdx = next;
            mNextTrack = null;
            fadeTo(next);
        }
    }

    private double fadeDuration() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("automix_fade_duration", 5) * 1000;
    }

    /** Over the fade duration for a full sweep, less when the crossfader is nearer. */
    private void fadeTo(int playerIdx) {
        double from = CrossDJApplication.cross.getMixerParameter(MixerParameter.CROSS_FADER);
        double to = playerIdx == 0 ? 0.0 : 1.0;
        mFader.start(from, to, fadeDuration() * Math.abs(to - from));
    }

    private void loadNextTrack() {
        mNextTrack = AutomixController.getInstance().getNextTrack();
        if (mNextTrack != null) {
            mActivity.loadTrackInDeck(mNextTrack, 1 - mPlayerIdx);
        }
    }

    private void notifyListeners() {
        for (AutomixStateListener listener : new ArrayList<AutomixStateListener>(mListeners)) {
            listener.automixChanged(mStarted);
        }
    }

    @Override
    public void interpolatorNewValue(InterpolatorEngine engine, final double value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, value);
            }
        });
    }

    /** The deck faded out stops and takes the next track. */
    @Override
    public void interpolatorFinished(final InterpolatorEngine engine) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                engine.stop(false);
                if (mStarted && mNextTrack == null) {
                    CrossDJApplication.cross.setPlayerState(1 - mPlayerIdx, PlayerState.STOP);
                    loadNextTrack();
                }
            }
        });
    }

    @Override
    public void interpolatorStopped(InterpolatorEngine engine) {
    }
}
