package com.evlevan.crossdj.audio;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import com.evlevan.crossdj.CrossMediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The session recorder. Each recording is one file in the record directory, named after its start
 * time; a finished one is added to My Mixes. The engine writes the file and reports its state
 * through the RECORDER "state" callback (0 stopped, 1 recording).
 */
public abstract class AbstractRecorder {

    protected final Context mContext;
    private boolean mIsRecording = false;
    private boolean mIsDisabled = false;
    private long mStartTime;
    private File mRecordFile;

    protected AbstractRecorder(Context context) {
        mContext = context;
    }

    /** Starts writing the master output to {@code file}; false if that failed. */
    protected abstract boolean startEngineRecord(File file);

    /** Ends the file started by startEngineRecord, of the given length; false if it is unusable. */
    protected abstract boolean stopEngineRecord(long durationMs);

    public abstract String getRecordedFileExtension();

    public File getRecordDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "My Mixes");
    }

    /**
     * Refused while recording is disabled: with an external mixer the master output holds no mix.
     */
    public boolean startRecording(Activity activity) {
        if (mIsDisabled) {
            Toast.makeText(activity, "Recording is off while an external mixer is used", Toast.LENGTH_SHORT).show();
            return false;
        }
        File directory = getRecordDirectory();
        directory.mkdirs();
        String title = "Mix " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        mRecordFile = new File(directory, title + getRecordedFileExtension());
        mStartTime = SystemClock.elapsedRealtime();
        mIsRecording = true;
        if (!startEngineRecord(mRecordFile)) {
            mIsRecording = false;
        }
        return mIsRecording;
    }

    /**
     * The finished file becomes a My Mixes row (title = file name without extension, duration in
     * ms) and is handed to the media scanner.
     */
    public void stopRecording() {
        if (!mIsRecording) {
            return;
        }
        long duration = getRecordTime();
        mIsRecording = false;
        if (stopEngineRecord(duration)) {
            String name = mRecordFile.getName();
            ContentValues values = new ContentValues();
            values.put("title", name.substring(0, name.length() - getRecordedFileExtension().length()));
            values.put("_data", mRecordFile.getPath());
            values.put("duration", duration);
            mContext.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
            MediaScannerConnection.scanFile(mContext, new String[]{mRecordFile.getPath()}, null, null);
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /** Elapsed time of the running recording in ms, 0 when idle. */
    public long getRecordTime() {
        return mIsRecording ? SystemClock.elapsedRealtime() - mStartTime : 0;
    }

    /** Disabling also ends a running recording. */
    public void disableRecord(boolean disable) {
        mIsDisabled = disable;
        if (disable) {
            stopRecording();
        }
    }

    /** False if the new name is taken or the file cannot be renamed. */
    public boolean renameTrack(String oldTitle, String newTitle) {
        File newFile = new File(getRecordDirectory(), newTitle + getRecordedFileExtension());
        return !newFile.exists() && new File(getRecordDirectory(), oldTitle + getRecordedFileExtension()).renameTo(newFile);
    }

    public boolean deleteTrack(String title) {
        return new File(getRecordDirectory(), title + getRecordedFileExtension()).delete();
    }
}
