package com.evlevan.crossdj;

import com.evlevan.crossdj.widgets.Vumeter;

/**
 * Receives the engine's "vu_meters" levels and hands each slot to its meter: slot 0 is the master,
 * 1 deck A, 2 deck B. A slot with no meter is skipped.
 */
public class VolumesListenerFactory {

    private final Vumeter[] mVumeters = new Vumeter[3];

    public void setVumeter(int slot, Vumeter vumeter) {
        mVumeters[slot] = vumeter;
    }

    /**
     * Called from the engine by name with "([FI)V": levels in 0..1, size entries.
     */
    public void volumesListener(float[] levels, int size) {
        for (int i = 0; i < size && i < mVumeters.length; i++) {
            if (mVumeters[i] != null) {
                mVumeters[i].setVolume(levels[i]);
            }
        }
    }
}
