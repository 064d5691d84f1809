/*
 * Tests the screen that edits one recorded mix, opened through the same intent that the edit
 * button of its My Mixes row starts. Results are checked by reading the mix's row back from
 * CrossMediaStore.MyMixes by title and looking for its file on disk. The tests cover a rename with
 * a new comment, refusal of empty or taken titles, cancel, cover pictures from a gallery or
 * camera, and delete with confirmation.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.evlevan.crossdj.MediaTracks.waitFor;
import static com.evlevan.crossdj.ShareTestSupport.COVER;
import static com.evlevan.crossdj.ShareTestSupport.TITLE;
import static com.evlevan.crossdj.ShareTestSupport.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class EditMyMixActivityTest {

    private static final int COMMENT = android.support.v7.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox;
    private static final int CONFIRM = com.facebook.R.dimen.com_facebook_share_button_padding_bottom;
    private static final int DELETE = com.facebook.R.dimen.com_facebook_share_button_padding_right;

    /** The edit screen as the edit button of a new mix's row in My Mixes opens it. */
    private static EditMyMixActivity edit(String title) throws Exception {
        MyMixesActivity myMixes = ShareTestSupport.openFromRow(title, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        // The intent My Mixes started is handed to EditMyMixActivity, so the edit screen receives
        // exactly what the row's button sends.
        return Robolectric.buildActivity(EditMyMixActivity.class, shadowOf(myMixes).getNextStartedActivity()).setup().get();
    }

    private static String mix(String title, String column) {
        // Returns the named column of the first row with that title, or null when none matches,
        // which the delete test relies on; try-with-resources closes the cursor either way.
        try (Cursor mix = MediaTracks.resolver().query(CrossMediaStore.MyMixes.CONTENT_URI, null, "title = ?", new String[]{title}, null)) {
            return mix.moveToFirst() ? mix.getString(mix.getColumnIndexOrThrow(column)) : null;
        }
    }

    private static void pickCover(EditMyMixActivity edit, int source) {
        edit.findViewById(COVER).performClick();
        // Item 0 of the cover dialog is taken as the gallery and item 1 as the camera, as the
        // cover test uses them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
    }

    @Test
    public void showsTheMixAndSavesARenameAndComment() throws Exception {
        EditMyMixActivity edit = edit("Take one");
        assertEquals("Edit Take one", edit.getTitle().toString());
        assertEquals("Live set", ((EditText) edit.findViewById(COMMENT)).getText().toString());
        ((EditText) edit.findViewById(TITLE)).setText("Take two");
        ((EditText) edit.findViewById(COMMENT)).setText("Best so far");
        // Confirm renames the file on disk and updates both the _data path and the comments column
        // of the row.
        edit.findViewById(CONFIRM).performClick();
        assertTrue(edit.isFinishing());
        assertFalse(file("Take one").exists());
        assertEquals(file("Take two").getPath(), mix("Take two", "_data"));
        assertTrue(file("Take two").exists());
        assertEquals("Best so far", mix("Take two", "comments"));
    }

    @Test
    public void emptyOrTakenTitlesAreRefusedAndCancelSavesNothing() throws Exception {
        ShareTestSupport.addMix("Taken", null);
        EditMyMixActivity edit = edit("Keeper");
        EditText title = (EditText) edit.findViewById(TITLE);
        // An empty title and one already used by another mix are both refused with the same toast,
        // leaving the field and the file as they were.
        for (String refused : new String[]{"", "Taken"}) {
            title.setText(refused);
            edit.findViewById(CONFIRM).performClick();
            assertEquals(edit.getString(R.string.the_mix_title_provided_was_not_valid), ShadowToast.getTextOfLatestToast());
            assertEquals("Keeper", title.getText().toString());
            assertTrue(file("Keeper").exists());
        }
        edit = edit("Cancelled");
        ((EditText) edit.findViewById(COMMENT)).setText("Not kept");
        // Cancel finishes the screen without writing, so the row keeps its comment "Live set".
        edit.findViewById(com.facebook.R.dimen.com_facebook_share_button_padding_left).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Live set", mix("Cancelled", "comments"));
    }

    @Test
    public void theCoverComesFromTheGalleryOrAPhotoWrittenLater() throws Exception {
        Robolectric.setupContentProvider(ShareTestSupport.MediaApps.class, "gallery");
        MediaTracks.register();
        EditMyMixActivity edit = edit("Covers");
        pickCover(edit, 0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // A picture whose provider answers nothing is refused, then one from the gallery is taken.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/beach")));
        assertEquals("Cannot load picture ", ShadowToast.getTextOfLatestToast());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/beach")));
        // The provider registered under "gallery" answers with the picture's path, which becomes
        // mCoverPath.
        assertEquals("/sdcard/Pictures/beach.jpg", ReflectionHelpers.getField(edit, "mCoverPath"));
        // A camera result with neither a picture address nor extras is refused too.
        edit.onActivityResult(2, Activity.RESULT_OK, new Intent());
        // The refused camera result adds a second toast and leaves mCoverPath on the gallery path.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("/sdcard/Pictures/beach.jpg", ReflectionHelpers.getField(edit, "mCoverPath"));


        pickCover(edit, 1);
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        // The camera intent names its output file through EXTRA_OUTPUT; the file is deleted before
        // the result arrives and written only afterwards, and waitFor polls until mCoverPath
        // points at it.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.delete();
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Files.write(photo.toPath(), new byte[]{1});
        waitFor(() -> photo.getPath().equals(ReflectionHelpers.getField(edit, "mCoverPath")));
        // Confirm then stores that photo path in the row's cover_art column.
        edit.findViewById(CONFIRM).performClick();
        assertEquals(photo.getPath(), mix("Covers", "cover_art"));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheMixEverywhere() throws Exception {
        MediaTracks.register();
        EditMyMixActivity edit = edit("Gone");
        // The mix is also added to the device's audio tracks, so its removal can be checked there
        // too.
        MediaTracks.add("Gone", "dj", "My Mixes", 95000, file("Gone").getPath());
        edit.findViewById(DELETE).performClick();
        assertEquals("Remove Gone ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.facebook.R.dimen.abc_text_size_display_4_material)).getText().toString());
        // The first button pressed leaves the row in place; after reopening the dialog, the other
        // button finishes the screen and removes the row, the audio track and the file.
        ShadowDialog.getLatestDialog().findViewById(com.facebook.R.dimen.abc_text_size_medium_material).performClick();
        assertEquals("Gone", mix("Gone", "title"));

        edit.findViewById(DELETE).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.facebook.R.dimen.abc_text_size_large_material).performClick();
        assertTrue(edit.isFinishing());
        assertNull(mix("Gone", "title"));
        assertEquals(0, MediaTracks.count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
        assertFalse(file("Gone").exists());
    }
}
