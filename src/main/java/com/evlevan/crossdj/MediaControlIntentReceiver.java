/*
 * Handles media-button broadcasts by toggling the static playerFragment's playback on key-down
 * only. PLAY only starts a paused deck, while PLAY_PAUSE and the headset hook toggle it either
 * way.
 */
package com.evlevan.crossdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, Bluetooth, lock screen) play or pause the deck last given to the
 * lock-screen control.
 */
public class MediaControlIntentReceiver extends BroadcastReceiver {

    /**
     * Events are ignored while this is null.
     */
    public static PlayerFragment playerFragment = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-up is dropped so one press toggles only once.
        if (playerFragment == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Deliberate fall-through: PLAY on a stopped deck reaches the toggle, while PLAY
                // on a playing deck does nothing.
                if (playerFragment.isPlaying())
                    break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                playerFragment.togglePlayPause();
                break;
        }
    }
}
