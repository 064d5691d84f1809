package com.evlevan.crossdj.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Pair;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sampler's banks. A bank is a folder under files/samples holding its sample files and a pads
 * file, one line per pad: "index;loop (1 or 0);palette (colours split by commas, may be
 * empty);sample file name". The factory banks ship in assets/samples and are copied there on
 * first use. They stay as shipped: an edit to one goes to a copy, whose name the edit returns.
 * Every change is told to the listeners.
 */
public class SamplesManager {

    public interface SamplesManagerListener {
        /** action: 0 the bank was added, 1 it was removed. */
        void onSampleBankChanged(String bankName, int action);

        void onSampleBankRenamed(String oldName, String newName);

        /** padName is the sample's file name, with its extension. */
        void onSampleBankPadChanged(String bankName, int padIdx, String padName, boolean loop);

        void onSampleBankPadRemoved(String bankName, int padIdx);
    }

    private static class Pad {
        String file;
        boolean loop;
        int[] colors;
    }

    private static final String TAG = "SamplesManager";
    private static final String FACTORY = "samples";
    private static final String PADS = "pads.txt";

    private final Context mContext;
    private final File mRoot;
    private final List<String> mFactoryBanks = new ArrayList<>();
    private final List<SamplesManagerListener> mListeners = new ArrayList<>();
    private MediaRecorder mRecorder;
    private File mRecordFile;
    private String mRecordBank;

    public SamplesManager(Context context) {
        mContext = context;
        mRoot = new File(context.getFilesDir(), FACTORY);
        try {
            // Some asset managers list the files inside the folders too: "bank/file".
            for (String name : context.getAssets().list(FACTORY)) {
                String bank = name.split("/")[0];
                if (!mFactoryBanks.contains(bank))
                    mFactoryBanks.add(bank);
            }
        } catch (IOException e) {
            Log.e(TAG, "No factory bank", e);
        }
    }

    public void registerListener(SamplesManagerListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(SamplesManagerListener listener) {
        mListeners.remove(listener);
    }

    /** Factory banks first (flag true), then the user's banks by name. A new list on each call. */
    public List<Pair<String, Boolean>> getBankList() {
        List<Pair<String, Boolean>> banks = new ArrayList<>();
        for (String bank : mFactoryBanks) {
            bankDir(bank);
            banks.add(new Pair<>(bank, true));
        }
        String[] names = mRoot.list();
        Arrays.sort(names);
        for (String name : names) {
            if (!mFactoryBanks.contains(name))
                banks.add(new Pair<>(name, false));
        }
        return banks;
    }

    /** False when a bank has this name already. */
    public boolean createBank(String name) {
        File dir = new File(mRoot, name);
        if (dir.exists() || !dir.mkdirs())
            return false;
        notifyBankChanged(name, 0);
        return true;
    }

    /** False when a bank has the new name already. */
    public boolean renameBank(String oldName, String newName) {
        File dir = new File(mRoot, newName);
        if (dir.exists() || !new File(mRoot, oldName).renameTo(dir))
            return false;
        for (SamplesManagerListener listener : mListeners)
            listener.onSampleBankRenamed(oldName, newName);
        return true;
    }

    /** Deletes the bank's folder; notify tells the listeners. */
    public void deleteBank(String name, boolean notify) {
        File dir = new File(mRoot, name);
        for (File file : dir.listFiles())
            file.delete();
        dir.delete();
        if (notify)
            notifyBankChanged(name, 1);
    }

    /** (sample file name, loop flag) by pad index, null for an empty pad; null for no such bank. */
    public List<Pair<String, Boolean>> getSampleList(String bank) {
        if (!bankDir(bank).isDirectory())
            return null;
        List<Pair<String, Boolean>> samples = new ArrayList<>();
        for (Map.Entry<Integer, Pad> entry : readPads(bank).entrySet()) {
            while (samples.size() <= entry.getKey())
                samples.add(null);
            Pad pad = entry.getValue();
            samples.set(entry.getKey(), pad.file == null ? null : new Pair<>(pad.file, pad.loop));
        }
        return samples;
    }

    /** Palettes by pad index (null for a pad without one), or null when no pad has one. */
    public int[][] retrieveBankColors(String bank) {
        TreeMap<Integer, Pad> pads = readPads(bank);
        int[][] colors = null;
        for (Map.Entry<Integer, Pad> entry : pads.entrySet()) {
            if (entry.getValue().colors != null) {
                if (colors == null)
                    colors = new int[pads.lastKey() + 1][];
                colors[entry.getKey()] = entry.getValue().colors;
            }
        }
        return colors;
    }

    public void loadSample(String bank, String sampleFileName, int player, int pad) {
        CrossDJApplication.cross.loadTrack(CrossDJApplication.cross.getSampleIndex(player, pad),
                new File(bankDir(bank), sampleFileName).getPath(), sampleFileName);
    }

    public void setLoopSample(int player, int pad, boolean loop) {
        CrossDJApplication.cross.setPlayerParameter(CrossDJApplication.cross.getSampleIndex(player, pad),
                CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, loop ? 1 : 0);
    }

    public void unloadSample(int player, int pad) {
        CrossDJApplication.cross.loadTrack(CrossDJApplication.cross.getSampleIndex(player, pad), null, null);
    }

    /** Copies a pad's sample (loop flag and palette too) onto a pad; returns {bank written, sample name}. */
    public String[] copySample(int srcPad, String srcBank, int player, int dstPad, String dstBank) {
        Pad pad = readPads(srcBank).get(srcPad);
        String bank = writableBank(dstBank);
        File dir = bankDir(bank);
        String name = pad.file.substring(0, pad.file.lastIndexOf('.'));
        File file = freeFile(dir, name, pad.file.substring(name.length()));
        try {
            copy(new FileInputStream(new File(bankDir(srcBank), pad.file)), file);
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy " + pad.file, e);
            return null;
        }
        pad.file = file.getName();
        TreeMap<Integer, Pad> pads = readPads(bank);
        pads.put(dstPad, pad);
        writePads(bank, pads);
        notifyPadChanged(bank, dstPad, pad.file, pad.loop);
        return new String[]{bank, pad.file};
    }

    /** Returns the bank written. */
    public String changePadColors(String bank, int pad, int[] colors) {
        bank = writableBank(bank);
        TreeMap<Integer, Pad> pads = readPads(bank);
        if (!pads.containsKey(pad))
            pads.put(pad, new Pad());
        pads.get(pad).colors = colors;
        writePads(bank, pads);
        return bank;
    }

    /** Writes the pad's loop flag and sets it on the player's pad at once. */
    public void writeAndSetLoop(String bank, int player, int pad, boolean loop) {
        bank = writableBank(bank);
        TreeMap<Integer, Pad> pads = readPads(bank);
        pads.get(pad).loop = loop;
        writePads(bank, pads);
        setLoopSample(player, pad, loop);
        notifyPadChanged(bank, pad, pads.get(pad).file, loop);
    }

    /** Deletes the pad's sample and returns the bank written. */
    public String deleteSample(int player, int pad, String bank) {
        bank = writableBank(bank);
        TreeMap<Integer, Pad> pads = readPads(bank);
        new File(bankDir(bank), pads.get(pad).file).delete();
        pads.get(pad).file = null;
        writePads(bank, pads);
        for (SamplesManagerListener listener : mListeners)
            listener.onSampleBankPadRemoved(bank, pad);
        return bank;
    }

    /**
     * Gives the pad's sample a new name (its extension is kept). Returns the bank written, and
     * false when the bank holds a sample of that name already.
     */
    public Pair<String, Boolean> renamePad(String bank, String newName, int pad) {
        TreeMap<Integer, Pad> pads = readPads(bank);
        Pad p = pads.get(pad);
        String file = newName + p.file.substring(p.file.lastIndexOf('.'));
        if (new File(bankDir(bank), file).exists())
            return new Pair<>(bank, file.equals(p.file));
        bank = writableBank(bank);
        new File(bankDir(bank), p.file).renameTo(new File(bankDir(bank), file));
        p.file = file;
        writePads(bank, pads);
        notifyPadChanged(bank, pad, file, p.loop);
        return new Pair<>(bank, true);
    }

    public void initializeRecordProcess() {
        mRecorder = new MediaRecorder();
    }

    public void releaseRecordProcess() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** Starts recording the microphone into a new sample of the bank; false when it cannot. */
    public boolean startRecord(String bank, int pad, Context ctx) {
        mRecordBank = writableBank(bank);
        mRecordFile = freeFile(bankDir(mRecordBank), "Rec", ".m4a");
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mRecordFile.getPath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot record", e);
            mRecorder.reset();
            mRecordFile = null;
            return false;
        }
        return true;
    }

    /**
     * Stops the recording and puts it on the pad. Returns the bank written, "" when nothing was
     * recorded (the recorder fails to stop when it got no data), null when no recording runs.
     */
    public String stopRecord(String bank, int pad) {
        File file = mRecordFile;
        mRecordFile = null;
        if (file == null)
            return null;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            file.delete();
            return "";
        } finally {
            mRecorder.reset();
        }
        TreeMap<Integer, Pad> pads = readPads(mRecordBank);
        if (!pads.containsKey(pad))
            pads.put(pad, new Pad());
        pads.get(pad).file = file.getName();
        writePads(mRecordBank, pads);
        notifyPadChanged(mRecordBank, pad, file.getName(), false);
        return mRecordBank;
    }

    private void notifyBankChanged(String bank, int action) {
        for (SamplesManagerListener listener : mListeners)
            listener.onSampleBankChanged(bank, action);
    }

    private void notifyPadChanged(String bank, int pad, String name, boolean loop) {
        for (SamplesManagerListener listener : mListeners)
            listener.onSampleBankPadChanged(bank, pad, name, loop);
    }

    /** The bank's folder; a factory bank is copied from the assets the first time. */
    private File bankDir(String bank) {
        File dir = new File(mRoot, bank);
        if (!dir.exists() && mFactoryBanks.contains(bank)) {
            dir.mkdirs();
            try {
                for (String name : mContext.getAssets().list(FACTORY + "/" + bank))
                    copy(mContext.getAssets().open(FACTORY + "/" + bank + "/" + name), new File(dir, name));
            } catch (IOException e) {
                Log.e(TAG, "Cannot copy the bank " + bank, e);
            }
        }
        return dir;
    }

    /** The bank itself, or for a factory bank a new copy of it. */
    private String writableBank(String bank) {
        if (!mFactoryBanks.contains(bank))
            return bank;
        File dir = freeFile(mRoot, bank + " copy", "");
        dir.mkdirs();
        try {
            for (File file : bankDir(bank).listFiles())
                copy(new FileInputStream(file), new File(dir, file.getName()));
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy the bank " + bank, e);
        }
        notifyBankChanged(dir.getName(), 0);
        return dir.getName();
    }

    /** name + ext, or name + " 2" + ext and so on, the first that does not exist in dir. */
    private static File freeFile(File dir, String name, String ext) {
        File file = new File(dir, name + ext);
        for (int i = 2; file.exists(); i++)
            file = new File(dir, name + " " + i + ext);
        return file;
    }

    private static void copy(InputStream in, File to) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }

    private TreeMap<Integer, Pad> readPads(String bank) {
        TreeMap<Integer, Pad> pads = new TreeMap<>();
        File file = new File(bankDir(bank), PADS);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(";", 4);
                    Pad pad = new Pad();
                    pad.loop = "1".equals(fields[1]);
                    if (!fields[2].isEmpty()) {
                        String[] colors = fields[2].split(",");
                        pad.colors = new int[colors.length];
                        for (int i = 0; i < colors.length; i++)
                            pad.colors[i] = Integer.parseInt(colors[i]);
                    }
                    pad.file = fields[3].isEmpty() ? null : fields[3];
                    pads.put(Integer.parseInt(fields[0]), pad);
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + file, e);
            }
        }
        return pads;
    }

    private void writePads(String bank, Map<Integer, Pad> pads) {
        try (PrintWriter writer = new PrintWriter(new File(bankDir(bank), PADS))) {
            for (Map.Entry<Integer, Pad> entry : pads.entrySet()) {
                Pad pad = entry.getValue();
                StringBuilder colors = new StringBuilder();
                for (int i = 0; pad.colors != null && i < pad.colors.length; i++)
                    colors.append(i > 0 ? "," : "").append(pad.colors[i]);
                writer.println(entry.getKey() + ";" + (pad.loop ? 1 : 0) + ";" + colors + ";" + (pad.file == null ? "" : pad.file));
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the bank " + bank, e);
        }
    }
}
