/*
 * Edits a recorded mix's title, comment and cover, or deletes the mix. The values are read from
 * the launching intent's extras. A cover click starts an image pick whose result, for request code
 * 1, 2 or 3, updates mCoverPath and the preview. Confirm writes the comment, the cover and, if the
 * rename succeeds, the title and file path to the MyMixes row matched by mMixId, then finishes.
 * Cancel finishes without writing. Delete asks for confirmation, then removes the analysis, both
 * database rows and the recorded track.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageResizer;
import com.remixlive.crossdjvirtual.R;

import java.io.File;

public class EditMyMixActivity extends Activity implements View.OnClickListener {

    private EditText mTitleView, mCommentView;
    private ImageView mCoverView;
    private ImageResizer mImageResizer;
    /**
     * Returned by the image-pick launcher. It is read only by the request-code-3 branch of
     * onActivityResult.
     */
    private Uri mUriAvailableForCover;
    private String mCoverPath, mOriginalTitle, mMixPath;
    /**
     * Defaults to -1 when the extra is missing. It is concatenated into the where clauses of the
     * update and the delete.
     */
    private long mMixId;
    /**
     * Kept in a field so the observer stays reachable for as long as it watches.
     */
    private FileObserver mCoverObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_my_mix_activity);

        mCoverView = (ImageView) findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
        mCoverView.setOnClickListener(this);

        mTitleView = (EditText) findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Small);
        mCommentView = (EditText) findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox);

        Intent dataFromMix = getIntent();

        mCoverPath = dataFromMix.getStringExtra("mix_cover");
        mOriginalTitle = dataFromMix.getStringExtra("mix_title");
        String mCommentMix = dataFromMix.getStringExtra("mix_comment");
        mMixId = dataFromMix.getLongExtra("mix_id", -1);
        mMixPath = dataFromMix.getStringExtra("mix_path");

        // The preview is a thumbnail whose size comes from a dimension resource; a placeholder
        // drawable shows until the cover loads.
        int imageSizeThumbnail = getResources().getDimensionPixelSize(com.facebook.R.style.Base_TextAppearance_AppCompat_Inverse);
        mImageResizer = new ImageResizer(this, imageSizeThumbnail);
        mImageResizer.setLoadingImage(com.facebook.R.drawable.abc_btn_check_material);
        mImageResizer.loadImage(mCoverPath, mCoverView);

        mTitleView.setText(mOriginalTitle);
        mCommentView.setText(mCommentMix);

        View mConfirmEditButton = findViewById(com.facebook.R.dimen.com_facebook_share_button_padding_bottom);
        mConfirmEditButton.setOnClickListener(this);
        View mCancelEditButton = findViewById(com.facebook.R.dimen.com_facebook_share_button_padding_left);
        mCancelEditButton.setOnClickListener(this);
        View mDeleteButton = findViewById(com.facebook.R.dimen.com_facebook_share_button_padding_right);
        mDeleteButton.setOnClickListener(this);

        setTitle("Edit " + mOriginalTitle);

    }

    /**
     * Comments and cover are always written, even when unchanged. Title and _data are only added
     * when the rename succeeded. The row is matched by id.
     */
    private void saveMix() {
        String newTitleMix = mTitleView.getText().toString();
        ContentValues valuesToUpdate = new ContentValues();
        // An unchanged title skips the rename entirely, so the file stays untouched.
        if (!newTitleMix.equals(mOriginalTitle)) {
            changeTitleName(newTitleMix, valuesToUpdate);

        }
        valuesToUpdate.put("comments", mCommentView.getText().toString());
        valuesToUpdate.put("cover_art", mCoverPath);
        getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, valuesToUpdate, "_id = " + mMixId, null);

    }

    /**
     * Rename a particular mix according to the new UserDefined parameters of this activity
     *
     * @param newTitleMix          The new UserDefined Title of a track
     * @param valuesToUpdateMixesDb The ContentValues Object that is going to store the modification operated on the title of the mix
     */
    private void changeTitleName(String newTitleMix, ContentValues valuesToUpdateMixesDb) {
        // Short-circuiting means the recorder rename is only tried for a non-null, non-empty
        // title. On failure a toast appears and the old text is restored, but saveMix still writes
        // the comment and cover.
        if (newTitleMix != null && !newTitleMix.isEmpty() && CrossDJApplication.cross.getRecorder().renameTrack(mOriginalTitle, newTitleMix)) {
            String fileExtension = CrossDJApplication.cross.getRecorder().getRecordedFileExtension();
            // Both paths are built as record directory plus title plus the recorder's extension.
            // Scanning both lets the media index pick up the new file and drop the old one.
            File fileRenamed = new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(), newTitleMix.concat(fileExtension));
            File oldFile = new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(), mOriginalTitle.concat(fileExtension));
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fileRenamed.getPath(), oldFile.getPath()}, null, null);
            valuesToUpdateMixesDb.put("title", newTitleMix);
            valuesToUpdateMixesDb.put("_data", fileRenamed.getPath());
            // Updated so a later comparison, and the delete dialog, use the new name.
            mOriginalTitle = newTitleMix;
        } else {
            Toast.makeText(this, R.string.the_mix_title_provided_was_not_valid, Toast.LENGTH_SHORT).show();
            mTitleView.setText(mOriginalTitle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the cover keeps its previous path.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A content URI is resolved to a file path through the DATA column. Without a
                // row or that column, the cover stays and a message says so.
                case 1:
                    Uri selectedImageUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    // A missing cursor gives index -1. The || then short-circuits, so moveToFirst
                    // is never called on null.
                    int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex < 0 || !cursor.moveToFirst()) {
                        if (cursor != null)
                            cursor.close();
                        Toast.makeText(this, "Cannot load picture ", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mCoverPath = cursor.getString(columnIndex);
                    cursor.close();
                    mImageResizer.loadImage(mCoverPath, mCoverView);
                    break;
                // The image URI comes from the result data, or else from the EXTRA_OUTPUT extra.
                // Its path is used directly as the cover file path.
                case 2:
                    Bundle extra = data.getExtras();
                    selectedImageUri = data.getData();
                    if (selectedImageUri == null && extra != null)
                        selectedImageUri = (Uri) extra.get(MediaStore.EXTRA_OUTPUT);
                    if (selectedImageUri == null) {
                        Toast.makeText(this, "Cannot load picture ", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mCoverPath = selectedImageUri.getPath();
                    mImageResizer.loadImage(mCoverPath, mCoverView);
                    break;
                case 3:
                    // Uses the URI saved when the picker was launched, not anything in the result
                    // data.
                    final String newCoverPath = mUriAvailableForCover.getPath();
                    final File testFile = new File(newCoverPath);
                    if (!testFile.exists()) {
                        // The picture may not be written yet: watch its folder for it to appear
                        mCoverObserver = new FileObserver(testFile.getParent()) {

                            // The first event on the picture loads the cover once, on the UI
                            // thread, and stops the watch.
                            @Override
                            public void onEvent(int event, String path) {
                                // FileObserver passes a path relative to the watched folder, so it
                                // is compared with the bare file name. Events for other files are
                                // ignored, and the cover is set on the UI thread because onEvent
                                // arrives on another thread.
                                if (!testFile.getName().equals(path))
                                    return;
                                stopWatching();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCoverPath = newCoverPath;
                                        mImageResizer.loadImage(newCoverPath, mCoverView);
                                    }
                                });
                            }
                        };

                        mCoverObserver.startWatching();
                    }
                    else {
                        mCoverPath = newCoverPath;
                        mImageResizer.loadImage(newCoverPath, mCoverView);
                    }

                    break;
            }
        }
    }

    /**
     * Generates a dialog so the user can decide if he wants to delete the mix
     */
    private void generateDeleteProcess() {
        // The remove button looks up the media row by the mix's file path. Only if a row is found
        // is anything deleted; otherwise the dialog just closes.
        final Dialog currentDialog = new Dialog(EditMyMixActivity.this);
        currentDialog.setContentView(R.layout.dialog_confirm_operation);
        currentDialog.setTitle(R.string.remove_mix);
        TextView deleteText = (TextView) currentDialog.findViewById(com.facebook.R.dimen.abc_text_size_display_4_material);
        deleteText.setText("Remove " + mOriginalTitle + " ?");
        Button deleteButton = (Button) currentDialog.findViewById(com.facebook.R.dimen.abc_text_size_large_material);
        Button cancelButton = (Button) currentDialog.findViewById(com.facebook.R.dimen.abc_text_size_medium_material);

        cancelButton.setText(R.string.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });
        deleteButton.setText(R.string.remove);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor mediaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Audio.Media.DATA + " = ?", new String[]{mMixPath}, null);
                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {
                        // The media id is read before the media row is deleted, because the
                        // analysis to remove is keyed by that id as a string.
                        long currentTrackID = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        mediaCursor.close();
                        CrossDJApplication.cross.removeAnalysis(String.valueOf(currentTrackID));
                        getContentResolver().delete(CrossMediaStore.MyMixes.CONTENT_URI, "_id = " + mMixId, null);
                        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", new String[]{mMixPath});
                        // The recorded file is removed by its current title, which may have been
                        // updated by an earlier rename on this screen.
                        CrossDJApplication.cross.getRecorder().deleteTrack(mOriginalTitle);
                        finish();
                    }
                    else {
                        mediaCursor.close();
                    }
                }
                currentDialog.dismiss();
            }
        });
        currentDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless: // cover image view
                // The returned URI is kept for a request-code-3 result; the mix id is passed to
                // the launcher.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(this, mMixId, null);
                break;
            case com.facebook.R.dimen.com_facebook_share_button_padding_bottom: // Confirm edition
                // Saves first, then closes. A cover chosen before Cancel only changes mCoverPath
                // and is never written.
                saveMix();
                finish();
                break;
            case com.facebook.R.dimen.com_facebook_share_button_padding_left: // Cancel edition
                finish();
                break;
            case com.facebook.R.dimen.com_facebook_share_button_padding_right: // Suppress mix from library
                generateDeleteProcess();
                break;
        }

    }
}
