package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.WaveFormView;
import com.remixlive.crossdjvirtual.R;

/**
 * One deck: its track infos and collection button, its pages (jog wheel or sampler, loops, FX,
 * mixer on phones) and its transport buttons. The buttons send their engine calls; what they
 * show follows the engine's callbacks for the deck.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Told when a track starts (true) or stops playing on this deck.
     */
    public interface InfoMixListener {
        void onMixEvent(boolean shouldWriteStartTime, String trackName, String artistName);
    }

    /**
     * The collection's saved state, handed back to it each time it opens.
     */
    public static Bundle fragmentState = null;

    private int mPlayerIdx;
    private View mPlayerAreaView;
    private View mTopLayout;
    private TextView mTitleView;
    private TextView mArtistView;
    private View mPlayButton;
    private View mCueButton;
    private View mSyncButton;
    private View mMasterDownBeatButton;
    private View mEditBeatGridToggle;
    private EditBeatGridView mEditBeatGridView;
    private SyncMeter mSyncMeter;
    private WaveFormView mWaveFormView;
    private InfoMixListener mInfoMixListener = null;

    private String mTrackTitle = null;
    private String mTrackArtist = null;
    private long mTrackDurationMs = 0;
    private double mBpm = 0;
    private boolean mIsPlaying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayerAreaView = inflater.inflate(R.layout.player_area, container, false);
        mTopLayout = mPlayerAreaView.findViewById(R.id.deck_top_layout);
        mTitleView = (TextView) mPlayerAreaView.findViewById(R.id.deck_title);
        mArtistView = (TextView) mPlayerAreaView.findViewById(R.id.deck_artist);
        mPlayButton = mPlayerAreaView.findViewById(R.id.button_play);
        mCueButton = mPlayerAreaView.findViewById(R.id.button_cue);
        mSyncButton = mPlayerAreaView.findViewById(R.id.button_sync);
        mMasterDownBeatButton = mPlayerAreaView.findViewById(R.id.master_downbeat_button);
        mEditBeatGridToggle = mPlayerAreaView.findViewById(R.id.sync_layout);
        mEditBeatGridView = (EditBeatGridView) mPlayerAreaView.findViewById(R.id.deck_edit_beatgrid);

        mPlayerAreaView.findViewById(R.id.collection_button).setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mCueButton.setOnClickListener(this);
        mSyncButton.setOnClickListener(this);
        mMasterDownBeatButton.setOnClickListener(this);
        mEditBeatGridToggle.setOnClickListener(this);
        return mPlayerAreaView;
    }

    public View getPlayerAreaView() {
        return mPlayerAreaView;
    }

    /**
     * Gives the deck its index: to the views of its area, and to the engine callbacks it follows.
     * Deck B's header is mirrored, its collection button on the outer (right) edge.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        ((JogWheel) mPlayerAreaView.findViewById(R.id.jogwheel)).setPlayerIdx(playerIdx);
        ((SamplerView) mPlayerAreaView.findViewById(R.id.sampler_area)).setPlayerIdx(playerIdx);
        mEditBeatGridView.setPlayerIdx(playerIdx);
        mWaveFormView.setColor(CrossUtils.getPlayerColor(playerIdx));
        if (playerIdx == 1) {
            View collectionButton = mPlayerAreaView.findViewById(R.id.collection_button);
            ViewGroup header = (ViewGroup) collectionButton.getParent();
            header.removeView(collectionButton);
            header.addView(collectionButton);
            mTitleView.setGravity(Gravity.END);
            mArtistView.setGravity(Gravity.END);
        }

        CBTarget target = getTarget();
        CrossDJApplication.cross.registerListener(target, "load_state", "PlayerFragment", "loadStateListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "state", "PlayerFragment", "stateListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "position", "PlayerFragment", "positionListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "bpm", "PlayerFragment", "bpmListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "sync", "PlayerFragment", "syncListener", "(I)V", this);
    }

    private CBTarget getTarget() {
        return mPlayerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B;
    }

    @Override
    public void onDestroy() {
        CrossDJApplication.cross.unRegisterListener(getTarget(), this);
        super.onDestroy();
    }

    public void setSyncMeter(SyncMeter syncMeter) {
        mSyncMeter = syncMeter;
    }

    public void setWaveFormView(WaveFormView waveFormView) {
        mWaveFormView = waveFormView;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public String getTrackTitle() {
        return mTrackTitle;
    }

    /**
     * Keeps the track infos clear of the sync meter, which sits between the two decks: the margin
     * is on the inner side.
     */
    public void changeStripSearchMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTopLayout.getLayoutParams();
        if (mPlayerIdx == 0) {
            lp.rightMargin = margin;
        } else {
            lp.leftMargin = margin;
        }
        mTopLayout.setLayoutParams(lp);
    }

    /**
     * The track infos take the beatmatcher's former visibility: shown when it goes away. Hidden,
     * they keep their place, so the collection button stays at the deck's outer edge.
     */
    public void setTopLayoutVisibility(int visibility, Animation animation) {
        mTopLayout.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        if (visibility == View.VISIBLE) {
            mTopLayout.startAnimation(animation);
        }
    }

    public void manageEditBeatGridVisibility(boolean visible, boolean animate) {
        mEditBeatGridToggle.setSelected(visible);
        mEditBeatGridView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && animate) {
            mEditBeatGridView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
    }

    /**
     * With true, a track already playing is reported at once as started (or, when unregistering,
     * as stopped), so a recording's track list starts and ends with it.
     */
    public void registerInfoMixListener(InfoMixListener listener, boolean reportPlayingTrack) {
        mInfoMixListener = listener;
        if (reportPlayingTrack && mIsPlaying) {
            listener.onMixEvent(true, mTrackTitle, mTrackArtist);
        }
    }

    public void unregisterInfoMixListener(boolean reportPlayingTrack) {
        if (reportPlayingTrack && mIsPlaying && mInfoMixListener != null) {
            mInfoMixListener.onMixEvent(false, mTrackTitle, mTrackArtist);
        }
        mInfoMixListener = null;
    }

    public void togglePlayPause() {
        CrossDJApplication.cross.setPlayerState(mPlayerIdx, mIsPlaying ? PlayerState.PAUSE : PlayerState.PLAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collection_button:
                Intent collectionIntent = new Intent(getActivity(), CollectionActivity.class);
                collectionIntent.putExtra("PlayerIdx", mPlayerIdx);
                collectionIntent.putExtra("fragmentState", fragmentState);
                startActivityForResult(collectionIntent, mPlayerIdx);
                break;
            case R.id.button_play:
                togglePlayPause();
                break;
            case R.id.button_cue:
                CrossDJApplication.cross.setPlayerState(mPlayerIdx, PlayerState.CUE);
                break;
            case R.id.button_sync:
                CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.SYNC, v.isSelected() ? 0.0 : 1.0);
                break;
            case R.id.master_downbeat_button:
                CrossDJApplication.cross.setMasterDownBeat(mPlayerIdx);
                break;
            case R.id.sync_layout:
                manageEditBeatGridVisibility(!v.isSelected(), true);
                break;
        }
    }

    /**
     * A track picked in the collection (or in My Mixes, through CrossDJActivity.loadTrackInDeck;
     * requestCode is then the deck index): loaded in the engine, shown, logged in the history,
     * and given to the lock-screen control.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        fragmentState = data.getBundleExtra("fragmentState");
        int playerIdx = data.getIntExtra("playerIdx", mPlayerIdx);
        if (playerIdx != mPlayerIdx) {
            ((CrossDJActivity) getActivity()).loadTrackInDeck(data, playerIdx);
            return;
        }
        String trackId = data.getStringExtra(CollectionActivity.TRACK_ID);
        mTrackTitle = data.getStringExtra(CollectionActivity.TRACK_TITLE);
        mTrackArtist = data.getStringExtra(CollectionActivity.TRACK_ARTIST);
        mTrackDurationMs = data.getLongExtra(CollectionActivity.TRACK_DURATION, 0);
        mTitleView.setText(mTrackTitle);
        mArtistView.setText(mTrackArtist);
        if (mPlayerIdx == 0) {
            CollectionActivity.trackLoadedPlayerAStr = trackId;
        } else {
            CollectionActivity.trackLoadedPlayerBStr = trackId;
        }

        CrossDJApplication.cross.loadTrack(mPlayerIdx, data.getStringExtra(CollectionActivity.TRACK_PATH), trackId);
        CrossMediaStore.HistoryTracks.logLoadedTrack(getActivity(), data);

        CrossDJActivity activity = (CrossDJActivity) getActivity();
        activity.updateNotificationText(mTrackTitle);
        activity.remoteControlClientManager.setInfo(mPlayerIdx, mTrackTitle);
        activity.remoteControlClientManager.setRemoteMediaControlState(mPlayerIdx, RemoteControlClient.PLAYSTATE_PAUSED);
    }

    // Called by name from the native layer: 0 empty, 1 loading and analysing, 2 ready
    public void loadStateListener(int loadState) {
        CrossDJApplication.deckStateFlags[mPlayerIdx] = loadState;
        ((CrossDJActivity) getActivity()).changeEditBeatgridBtnVisibility();
    }

    // Called by name from the native layer, with a PlayerState ordinal
    public void stateListener(int state) {
        PlayerState playerState = PlayerState.values()[state];
        boolean isPlaying = playerState == PlayerState.PLAY;
        boolean isCued = playerState == PlayerState.CUE;
        mPlayButton.setSelected(isPlaying);
        mCueButton.setSelected(isCued);
        // A cued deck can give the master downbeat, in the place of sync.
        mMasterDownBeatButton.setVisibility(isCued ? View.VISIBLE : View.GONE);
        mSyncButton.setVisibility(isCued ? View.GONE : View.VISIBLE);

        if (isPlaying != mIsPlaying) {
            mIsPlaying = isPlaying;
            if (mInfoMixListener != null) {
                mInfoMixListener.onMixEvent(isPlaying, mTrackTitle, mTrackArtist);
            }
            CrossDJActivity activity = (CrossDJActivity) getActivity();
            activity.updateNotificationText(null);
            CrossDJActivity.displayNotification(activity);
            activity.remoteControlClientManager.setRemoteMediaControlState(mPlayerIdx,
                    isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * Moves the beatmatcher's strip and, once the tempo and length are known, the deck's mark in
     * the sync meter: the fraction of the current beat.
     */
    // Called by name from the native layer, 0..1 of the track
    public void positionListener(double position) {
        mWaveFormView.setPosition(position);
        if (mBpm > 0 && mTrackDurationMs > 0) {
            double beats = position * mTrackDurationMs / 60000.0 * mBpm;
            mSyncMeter.setPhase(mPlayerIdx, beats - Math.floor(beats));
        }
    }

    // Called by name from the native layer
    public void bpmListener(double bpm) {
        mBpm = bpm;
    }

    // Called by name from the native layer
    public void syncListener(int sync) {
        mSyncButton.setSelected(sync != 0);
    }
}
