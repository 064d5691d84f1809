/*
 * Declares the engine contract that screens and views reach through the static
 * CrossDJApplication.cross, which the application fills with a CrossNativeInterface. Callers push
 * values one way: mixer settings by MixerParameter key, and deck settings and transport by deck
 * index plus PlayerParameter or PlayerState. Effects, locators, the sampler, analysis and
 * recording have calls of their own. Values the engine changes itself, such as a pitch moved by
 * sync, come back through listeners. A view registers its listener when attached and unregisters
 * it when detached, as PitchView does.
 */
package com.evlevan.crossdj;

import com.evlevan.crossdj.audio.AbstractRecorder;

/**
 * The Java face of the audio engine. Parameters are enum-keyed values; the engine reports back
 * through listeners registered by target, parameter name, class path (relative to
 * com/evlevan/crossdj/), method name and JNI signature.
 */
public abstract class CrossInstanceAbstraction {

    /**
     * Deck callbacks are keyed per deck: PitchView maps deck index 0 to PLAYER_A and any other
     * index to PLAYER_B.
     */
    public enum CBTarget { PLAYER_A, PLAYER_B, MIXER, FX_A, FX_B, SAMPLER_A, SAMPLER_B, RECORDER, ANALYSER, COLLECTION_COMMAND }

    public enum MixerParameter {
        MASTER_VOL, CROSS_FADER, EQ_PRESET, MIX_MODE, INVERT_SPLIT_MONO,
        VOLUME_A, VOLUME_B, EQ_BASS_A, EQ_BASS_B, EQ_MID_A, EQ_MID_B, EQ_TREBBLE_A, EQ_TREBBLE_B,
        MONITOR_A, MONITOR_B, GAIN_A, GAIN_B, MONITOR_MIX, MONITOR_VOL, SAMPLER_GAIN_A, SAMPLER_GAIN_B
    }

    public enum PlayerParameter {
        PITCH_MODE, PITCH, SYNC, SCRATCH, LOOP, LOOP_LENGTH, LOOP_MODE,
        MOVE_BEAT_GRID, STRETCH_BEAT_GRID, STRETCH_BEAT_GRID_FACTOR, END_EDITING_BEAT_GRID
    }

    public enum PlayerState { PLAY, PAUSE, STOP, CUE }

    public enum LocatorAction { TOUCHED_DOWN, TOUCHED_UP, REMOVE }

    /** Ordinals travel to and from the engine: keep the order, shortest first. */
    public enum AutoLoopLengthId {
        thirtySecondthBeat, sixteenthBeat, eighthBeat, quarterBeat, halfBeat, singleBeat, beat2, beat4, beat8, beat16, beat32
    }

    /**
     * Example from PitchView: target PLAYER_A, paramName "pitch", classPath "PitchView",
     * methodName "pitchListener", jniSignature "(D)V". In JNI notation that signature is a method
     * taking one double and returning void, so the listener object must have such a public method.
     */
    public abstract void registerListener(CBTarget target, String paramName, String classPath, String methodName, String jniSignature, Object listener);

    /**
     * Drops a registration made by registerListener; the same listener object and target must be
     * passed.
     */
    public abstract void unRegisterListener(CBTarget target, Object listener);

    public abstract void setMixerParameter(MixerParameter parameter, double value);

    public abstract double getMixerParameter(MixerParameter parameter);

    /**
     * Deck indices in the shown callers are 0 or 1. PITCH is sent as a ratio (0.08 for +8 %), and
     * SCRATCH as the turns moved since the last touch event.
     */
    public abstract void setPlayerParameter(int playerIdx, PlayerParameter parameter, double value);

    public abstract double getPlayerParameter(int playerIdx, PlayerParameter parameter);

    public abstract void loadTrack(int playerIdx, String path, String trackId);

    public abstract void setPlayerState(int playerIdx, PlayerState state);

    public abstract PlayerState getPlayerState(int playerIdx);

    public abstract void setMasterDownBeat(int playerIdx);

    public abstract void selectFx(int playerIdx, int nativeFxIndex);

    public abstract void activateFx(int playerIdx, boolean on);

    public abstract void setFxParam(int playerIdx, double x, double y);

    public abstract String[] getFxList();

    public abstract void locatorAction(int playerIdx, int locatorNum, LocatorAction action);

    public abstract int getSampleIndex(int samplerIdx, int padIdx);

    public abstract void setMasterLimiter(boolean on);

    public abstract void setSamplerQuantize(int quantize);

    public abstract void setAutoGain(boolean on);

    public abstract void setSnapAndQuantize(boolean on);

    public abstract void analyseTrack(String path, String trackId);

    public abstract void cancelAnalysis(int reason);

    public abstract float getAnalysedBpm();

    public abstract void removeAnalysis(String trackId);

    public abstract AbstractRecorder getRecorder();
}
