/*
 * Keeps every value the app sets in maps (mixer values in mMixer, player values in mPlayers keyed
 * by index and parameter, states, locators, settings) and turns each change into a report through
 * notifyListeners. notifyListeners runs on the main thread, caches the value in mValues and passes
 * it to deliver, which calls the reflected Callback of each listener registered under that name.
 * registerListener replays a cached value at once, so a listener can register after a report and
 * still get the last value. Index 0 reports to PLAYER_A and any other deck index to PLAYER_B;
 * indexes from 2 up are sampler pads.
 */
package com.evlevan.crossdj;

/*
 * STAND-IN for the native DJ audio engine (a JNI library that cannot be had here). It plays,
 * decodes and records no sound. It keeps the last value of every mixer, player, FX and sampler
 * parameter and reports it back, on the main thread, to the listeners registered for its name,
 * found as the engine finds them: by class path, method name and JNI signature. Its recorder writes
 * a silent WAV file of the recorded length.
 */

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.audio.SamplesManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrossNativeInterface extends CrossInstanceAbstraction {

    /** The tempo of every loaded or analysed track: nothing is decoded. */
    static final float FIXED_BPM = 120.f;
    /** Engine voices 0 and 1 are the decks; each sampler's pads follow as voices of their own. */
    static final int PADS_PER_SAMPLER = 16;
    private static final String[] FX_NAMES = {"Bi-Filter", "Low-Pass", "Hi-Pass", "Delay", "Echo", "Brake", "Roll",
            "Chopper", "Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Bliss"};

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Handler mAnalysisHandler = new Handler(Looper.getMainLooper());
    private final Map<CBTarget, List<Callback>> mListeners = new EnumMap<>(CBTarget.class);
    private final Map<MixerParameter, Double> mMixer = new EnumMap<>(MixerParameter.class);
    private final Map<String, Double> mPlayers = new HashMap<>();
    private final Map<Integer, PlayerState> mStates = new HashMap<>();
    private final Set<String> mLocators = new HashSet<>();
    private final Map<String, Object> mSettings = new HashMap<>();
    /** The last value reported under each target and name, given to listeners registering late. */
    private final Map<String, Object> mValues = new ConcurrentHashMap<>();
    private final AbstractRecorder mRecorder;
    private SamplesManager mSamplesManager;
    private volatile boolean mIsAnalysing = false;

    public CrossNativeInterface(Context context) {
        mContext = context;
        mRecorder = new Recorder(context);
        for (CBTarget target : CBTarget.values()) {
            mListeners.put(target, new CopyOnWriteArrayList<Callback>());
        }
    }

    /** One registration: the method found from the class path, name and JNI signature. */
    private static class Callback {
        final String mName;
        final Object mTarget;
        final Method mMethod;

        Callback(String name, Object target, Method method) {
            mName = name;
            mTarget = target;
            mMethod = method;
        }

        void call(Object value) {
            try {
                if (value instanceof float[]) {
                    mMethod.invoke(mTarget, value, ((float[]) value).length);
                } else if (mMethod.getParameterTypes()[0] == int.class) {
                    mMethod.invoke(mTarget, ((Number) value).intValue());
                } else {
                    mMethod.invoke(mTarget, ((Number) value).doubleValue());
                }
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void registerListener(CBTarget target, String paramName, String classPath, String methodName, String jniSignature, Object listener) {
        if (listener == null) {
            return;
        }
        Class<?>[] types;
        switch (jniSignature) {
            case "(D)V":
                types = new Class<?>[]{double.class};
                break;
            case "(I)V":
                types = new Class<?>[]{int.class};
                break;
            case "([FI)V":
                types = new Class<?>[]{float[].class, int.class};
                break;
            default:
                throw new IllegalArgumentException("Unknown signature " + jniSignature);
        }
        Method method = null;
        try {
            for (Class<?> c = Class.forName("com.evlevan.crossdj." + classPath.replace('/', '.')); method == null && c != null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(methodName, types);
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (method == null) {
            throw new IllegalArgumentException("No method " + classPath + "." + methodName + jniSignature);
        }
        method.setAccessible(true);
        final Callback callback = new Callback(paramName, listener, method);
        List<Callback> callbacks = mListeners.get(target);
        for (Callback old : callbacks) {
            if (old.mTarget == listener && old.mName.equals(paramName)) {
                callbacks.remove(old);
            }
        }
        callbacks.add(callback);
        final Object value = mValues.get(target + "/" + paramName);
        if (value != null) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.call(value);
                }
            });
        }
    }

    @Override
    public void unRegisterListener(CBTarget target, Object listener) {
        List<Callback> callbacks = mListeners.get(target);
        for (Callback callback : callbacks) {
            if (callback.mTarget == listener) {
                callbacks.remove(callback);
            }
        }
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Calls every listener of {@code name} on {@code target} with the value: a Number for "(D)V"
     * and "(I)V", a float[] (its length as the int) for "([FI)V". A mixer, player, FX or sampler
     * value is kept and also given to each listener registered for its name later.
     */
    public void notifyListeners(final CBTarget target, final String name, final Object value) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (target != CBTarget.RECORDER && target != CBTarget.ANALYSER && target != CBTarget.COLLECTION_COMMAND) {
                    mValues.put(target + "/" + name, value);
                }
                deliver(target, name, value);
            }
        });
    }

    private void notifyLater(final CBTarget target, final String name, final Object value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(target, name, value);
            }
        });
    }

    private void deliver(CBTarget target, String name, Object value) {
        for (Callback callback : mListeners.get(target)) {
            if (callback.mName.equals(name)) {
                callback.call(value);
            }
        }
    }

    private static String mixerName(MixerParameter parameter) {
        switch (parameter) {
            case VOLUME_A: return "volumeA";
            case VOLUME_B: return "volumeB";
            case EQ_BASS_A: return "bassA";
            case EQ_BASS_B: return "bassB";
            case EQ_MID_A: return "midA";
            case EQ_MID_B: return "midB";
            case EQ_TREBBLE_A: return "trebleA";
            case EQ_TREBBLE_B: return "trebleB";
            case MONITOR_A: return "cueMonitorA";
            case MONITOR_B: return "cueMonitorB";
            case GAIN_A: return "gainA";
            case GAIN_B: return "gainB";
            case MASTER_VOL: return "master_vol";
            case MONITOR_MIX: return "monitorMix";
            case MONITOR_VOL: return "monitorVol";
            case CROSS_FADER: return "cross_fader";
            case SAMPLER_GAIN_A: return "samplerA_gain";
            case SAMPLER_GAIN_B: return "samplerB_gain";
            default: return null;
        }
    }

    @Override
    public void setMixerParameter(MixerParameter parameter, double value) {
        mMixer.put(parameter, value);
        String name = mixerName(parameter);
        if (name != null) {
            boolean isSwitch = parameter == MixerParameter.MONITOR_A || parameter == MixerParameter.MONITOR_B;
            notifyListeners(CBTarget.MIXER, name, isSwitch ? (Object) (int) value : (Object) value);
        }
    }

    @Override
    public double getMixerParameter(MixerParameter parameter) {
        Double value = mMixer.get(parameter);
        return value == null ? 0 : value;
    }

    private static CBTarget deck(int playerIdx) {
        return playerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B;
    }

    /**
     * LOOP -1 toggles the loop, LOOP n starts one of length n; LOOP_LENGTH changes the length. On
     * a sampler voice, LOOP_MODE switches the pad's loop.
     */
    @Override
    public void setPlayerParameter(int playerIdx, PlayerParameter parameter, double value) {
        if (playerIdx >= 2) {
            mPlayers.put(playerIdx + "/" + parameter, value);
            if (parameter == PlayerParameter.LOOP_MODE) {
                int voice = playerIdx - 2;
                notifyListeners(voice < PADS_PER_SAMPLER ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, "loop_mode",
                        new float[]{voice % PADS_PER_SAMPLER, (float) value});
            }
            return;
        }
        if (parameter == PlayerParameter.LOOP) {
            boolean active = value >= 0 || getPlayerParameter(playerIdx, PlayerParameter.LOOP) <= 0;
            if (value >= 0) {
                mPlayers.put(playerIdx + "/" + PlayerParameter.LOOP_LENGTH, value);
            }
            value = active ? 1 : 0;
        }
        mPlayers.put(playerIdx + "/" + parameter, value);
        switch (parameter) {
            case LOOP:
            case LOOP_LENGTH:
                notifyListeners(deck(playerIdx), "loop", new float[]{0, 0,
                        (float) getPlayerParameter(playerIdx, PlayerParameter.LOOP_LENGTH), (float) getPlayerParameter(playerIdx, PlayerParameter.LOOP)});
                break;
            case PITCH:
                notifyListeners(deck(playerIdx), "pitch", value);
                break;
            case SYNC:
                notifyListeners(deck(playerIdx), "sync", value);
                break;
            default:
                break;
        }
    }

    /** A deck's loop length starts at four beats. */
    @Override
    public double getPlayerParameter(int playerIdx, PlayerParameter parameter) {
        Double value = mPlayers.get(playerIdx + "/" + parameter);
        if (value == null) {
            return parameter == PlayerParameter.LOOP_LENGTH ? AutoLoopLengthId.beat4.ordinal() : 0;
        }
        return value;
    }

    /**
     * On a deck, reports loading (1), then ready (2) with the tempo and the start position; a
     * null path unloads (0). Sampler voices report nothing.
     */
    @Override
    public void loadTrack(int playerIdx, String path, String trackId) {
        if (playerIdx >= 2) {
            return;
        }
        CBTarget target = deck(playerIdx);
        if (path == null) {
            notifyListeners(target, "load_state", 0);
            return;
        }
        notifyListeners(target, "load_state", 1);
        notifyLater(target, "load_state", 2);
        notifyLater(target, "bpm", (double) FIXED_BPM);
        notifyLater(target, "position", 0.0);
    }

    @Override
    public void setPlayerState(int playerIdx, PlayerState state) {
        mStates.put(playerIdx, state);
        if (playerIdx < 2) {
            notifyListeners(deck(playerIdx), "state", state.ordinal());
        } else {
            int voice = playerIdx - 2;
            notifyListeners(voice < PADS_PER_SAMPLER ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, "play_state",
                    new float[]{voice % PADS_PER_SAMPLER, state == PlayerState.PLAY ? 1 : 0});
        }
    }

    @Override
    public PlayerState getPlayerState(int playerIdx) {
        PlayerState state = mStates.get(playerIdx);
        return state == null ? PlayerState.STOP : state;
    }

    @Override
    public void setMasterDownBeat(int playerIdx) {
        // The beat grid lives in the decoded track, which the stand-in does not have.
    }

    @Override
    public void selectFx(int playerIdx, int nativeFxIndex) {
        notifyListeners(playerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B, "selected_fx", nativeFxIndex);
    }

    @Override
    public void activateFx(int playerIdx, boolean on) {
        notifyListeners(playerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B, "fx_enabled", on ? 1 : 0);
    }

    @Override
    public void setFxParam(int playerIdx, double x, double y) {
        notifyListeners(playerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B, "xy", new float[]{(float) x, (float) y});
    }

    @Override
    public String[] getFxList() {
        return FX_NAMES.clone();
    }

    /** A touch sets an unset locator at the play position; REMOVE clears it (reported as -1). */
    @Override
    public void locatorAction(int playerIdx, int locatorNum, LocatorAction action) {
        String key = playerIdx + "/" + locatorNum;
        if (action == LocatorAction.TOUCHED_DOWN && mLocators.add(key)) {
            notifyListeners(deck(playerIdx), "locator_state", new float[]{locatorNum, 0});
        } else if (action == LocatorAction.REMOVE && mLocators.remove(key)) {
            notifyListeners(deck(playerIdx), "locator_state", new float[]{locatorNum, -1});
        }
    }

    @Override
    public int getSampleIndex(int samplerIdx, int padIdx) {
        return 2 + samplerIdx * PADS_PER_SAMPLER + padIdx;
    }

    @Override
    public void setMasterLimiter(boolean on) {
        mSettings.put("master_limiter", on);
    }

    @Override
    public void setSamplerQuantize(int quantize) {
        mSettings.put("sampler_quantize", quantize);
    }

    @Override
    public void setAutoGain(boolean on) {
        mSettings.put("auto_gain", on);
    }

    @Override
    public void setSnapAndQuantize(boolean on) {
        mSettings.put("quantize", on);
    }

    /** Reports progress in quarters, then the end (1). */
    @Override
    public void analyseTrack(String path, String trackId) {
        mIsAnalysing = true;
        for (int i = 1; i <= 4; i++) {
            final double position = i / 4.0;
            mAnalysisHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(CBTarget.ANALYSER, "position", position);
                }
            });
        }
        mAnalysisHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsAnalysing = false;
                deliver(CBTarget.ANALYSER, "end", 1);
            }
        });
    }

    /** Drops a pending analysis and reports it ended without a result (0). */
    @Override
    public void cancelAnalysis(int reason) {
        if (mIsAnalysing) {
            mIsAnalysing = false;
            mAnalysisHandler.removeCallbacksAndMessages(null);
            notifyLater(CBTarget.ANALYSER, "end", 0);
        }
    }

    @Override
    public float getAnalysedBpm() {
        return FIXED_BPM;
    }

    @Override
    public void removeAnalysis(String trackId) {
        // The stand-in stores no analysis files.
    }

    @Override
    public AbstractRecorder getRecorder() {
        return mRecorder;
    }

    public SamplesManager getSamplesManager() {
        if (mSamplesManager == null) {
            mSamplesManager = new SamplesManager(mContext);
        }
        return mSamplesManager;
    }

    public void chooseMidiDevice() {
        Toast.makeText(mContext, "No MIDI device found", Toast.LENGTH_LONG).show();
    }

    /**
     * The engine's recording part: a 44.1 kHz 16-bit stereo WAV of silence, as long as the
     * recording, with the RECORDER state reported at start (1) and stop (0).
     */
    private class Recorder extends AbstractRecorder {
        private File mFile;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public String getRecordedFileExtension() {
            return ".wav";
        }

        @Override
        protected boolean startEngineRecord(File file) {
            mFile = file;
            boolean started = writeWav(0);
            notifyListeners(CBTarget.RECORDER, "state", started ? 1 : 0);
            return started;
        }

        @Override
        protected boolean stopEngineRecord(long durationMs) {
            boolean written = writeWav(durationMs * 44100 / 1000 * 4);
            notifyListeners(CBTarget.RECORDER, "state", 0);
            return written;
        }

        private boolean writeWav(long dataBytes) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                    .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
            try (RandomAccessFile out = new RandomAccessFile(mFile, "rw")) {
                out.write(header.array());
                out.setLength(44 + dataBytes);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
