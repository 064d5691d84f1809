/*
 * Robolectric tests of deck A's sampler panel, opened through start and the deck's sampler button.
 * Its views are found by ids that reuse resources of the appcompat R imported here. engine.calls
 * holds strings logged by engine, such as load 3 Snare.wav, and bank contents are read back
 * through the app's SamplesManager.
 */
package com.evlevan.crossdj.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.utils.iabTools.TestBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.evlevan.crossdj.PerformanceTestSupport.engine;
import static com.evlevan.crossdj.PerformanceTestSupport.settle;
import static com.evlevan.crossdj.PerformanceTestSupport.start;
import static com.evlevan.crossdj.PerformanceTestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deck A's sampler, opened from its deck as the main screen shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SamplerViewTest {

    private SamplerView mSampler;

    /**
     * The sampler SKU has to be marked paid before start. The device is given a microphone feature
     * before the panel opens, and engine.calls is cleared afterwards so each test sees only its
     * own calls.
     */
    private void open(boolean paid) {
        if (paid) {
            TestBilling.markPaid("sampler");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        View deck = start(0).findViewById(R.id.sampler_button);
        deck.performClick();
        settle(500);
        // The panel is not inside the button, so it is looked up from the button's root view.
        mSampler = (SamplerView) deck.getRootView().findViewById(R.id.sampler_area);
        engine.calls.clear();
    }

    private View view(int id) {
        return mSampler.findViewById(id);
    }

    private ListView banks() {
        return (ListView) view(R.style.Widget_AppCompat_ProgressBar_Horizontal);
    }

    private String combo() {
        return ((CrossButton) view(R.style.Widget_AppCompat_ListView)).getTextToDisplay();
    }

    private PadButton pad(int i) {
        return (PadButton) ((ViewGroup) view(R.style.Widget_AppCompat_ProgressBar)).getChildAt(i);
    }

    private static SamplesManager samples() {
        return ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
    }

    /** The bank list's row showing the text (the "Add new Set..." header included), the list shown. */
    private View row(String text) {
        // Opens the list through the combo if it is hidden, then scans only the rows currently
        // laid out; an absent text fails the test with that text as the message.
        if (banks().getVisibility() != View.VISIBLE) {
            view(R.style.Widget_AppCompat_ListView).performClick();
        }
        settle(100);
        for (int i = 0; i < banks().getChildCount(); i++) {
            View row = banks().getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.dimen.abc_edit_text_inset_bottom_material)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(text);
    }

    private void choose(String bank) {
        View row = row(bank);
        banks().performItemClick(row, banks().getPositionForView(row), 0);
    }

    /** Types the name into the newest name dialog and confirms it. */
    private static void name(String name) {
        // Takes the latest alert dialog, so it must follow right after the action that opened one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.dimen.cardview_default_elevation)).setText(name);
        dialog.findViewById(R.dimen.cardview_default_radius).performClick();
    }

    /**
     * x and y are fractions of the pad, scaled by size minus one so that 1 lands on the last pixel
     * inside: on a 100 px pad, 0.5 gives 49.5 and 1 gives 99. Tests use the centre and the corners
     * (0, 1), (1, 1) and (1, 0).
     */
    private void press(int padIdx, float x, float y) {
        PadButton pad = pad(padIdx);
        touch(pad, MotionEvent.ACTION_DOWN, x * (pad.getWidth() - 1), y * (pad.getHeight() - 1));
        touch(pad, MotionEvent.ACTION_UP, x * (pad.getWidth() - 1), y * (pad.getHeight() - 1));
    }

    @Test
    public void withoutTheSamplerPackThePanelAsksForIt() {
        open(false);
        // Without the pack, the view with the RatingBar id is shown and the other button logs an
        // IabHelper message naming sampler. Choosing Factory then loads no sample.
        assertEquals(View.VISIBLE, view(R.style.Widget_AppCompat_RatingBar).getVisibility());
        assertEquals("Factory", combo());
        assertEquals("Kick", pad(0).getText().toString());
        assertTrue(pad(4).isEmpty());
        view(R.style.Widget_AppCompat_SearchView_ActionBar).performClick();
        assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains("sampler"));
        choose("Factory");
        assertFalse(engine.calls.contains("load 2 Kick.wav"));
    }

    @Test
    public void padsPlayLoopAndStopAndTheGainFollows() {
        open(true);
        assertEquals(View.GONE, view(R.style.Widget_AppCompat_RatingBar).getVisibility());
        choose("Factory");
        // In the logged strings the number runs two above the pad index: Snare on pad 1 loads into
        // 3, and empty pad 7 into 9.
        assertTrue(engine.calls.contains("load 3 Snare.wav"));
        assertTrue(engine.calls.contains("load 9 null"));

        // A centre press plays the pad. The ListView_Menu-id view toggles a mode where a press at
        // (0, 1) sets looping; once that mode is toggled off again, a centre press stops the pad
        // and sends STOP 3.
        press(1, .5f, .5f);
        assertTrue(pad(1).isPlaying());
        view(R.style.Widget_AppCompat_ListView_Menu).performClick();
        press(1, 0, 1);
        assertTrue(pad(1).isLooping());
        view(R.style.Widget_AppCompat_ListView_Menu).performClick();
        press(1, .5f, .5f);
        assertFalse(pad(1).isPlaying());
        assertTrue(engine.calls.contains("STOP 3"));
        // The loop flag went to a copy of the factory bank.
        assertEquals(Boolean.TRUE, samples().getSampleList("Factory copy").get(1).second);
        assertEquals(Boolean.FALSE, samples().getSampleList("Factory").get(1).second);

        // A touch at the top of the slider's middle sets the gain to 1.0, and setting 0.25 in the
        // mixer moves the slider's progress to 250.
        CrossSlider gain = (CrossSlider) view(R.style.Widget_AppCompat_PopupWindow);
        touch(gain, MotionEvent.ACTION_DOWN, gain.getWidth() / 2f, 0);
        assertEquals(1.0, CrossDJApplication.cross.getMixerParameter(MixerParameter.SAMPLER_GAIN_A), 0);
        CrossDJApplication.cross.setMixerParameter(MixerParameter.SAMPLER_GAIN_A, .25);
        assertEquals(250, gain.getProgress());
    }

    @Test
    public void banksAreCreatedChosenRenamedAndDeleted() {
        open(true);
        row("Add new Set...").performClick();
        name("Mine");
        row("Add new Set...").performClick();
        name("Mine");
        assertEquals("This Bank already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Choosing Mine shows it in the combo, hides the list, leaves pad 0 empty and stores Mine
        // as samplerBank0 in the default preferences.
        choose("Mine");
        assertEquals("Mine", combo());
        assertEquals(View.GONE, banks().getVisibility());
        assertTrue(pad(0).isEmpty());
        assertEquals("Mine", PreferenceManager.getDefaultSharedPreferences(mSampler.getContext()).getString("samplerBank0", null));

        // In the toggled mode each row has rename and delete views, and renaming updates the
        // combo. Deleting the chosen bank falls back to Factory, leaving the header and Factory as
        // the list's 2 entries.
        view(R.style.Widget_AppCompat_ListView_Menu).performClick();
        row("Mine").findViewById(R.style.Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item).performClick();
        name("Ours");
        assertEquals("Ours", combo());
        row("Ours").findViewById(R.style.Base_TextAppearance_AppCompat_Widget_DropDownItem).performClick();
        assertEquals("Factory", combo());
        assertEquals(2, banks().getCount());
    }

    @Test
    public void editModeCopiesRenamesRecoloursAndDeletesPads() {
        open(true);
        // Dropping pad 0 of Factory on pad 5 adds a copy named Kick 2 and, since Factory is never
        // edited, switches to Factory copy.
        Intent dragged = new Intent().putExtra("bankName", "Factory").putExtra("padIdx", 0);
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(ClipData.newIntent("", dragged)).build();
        pad(5).dispatchDragEvent(drop);
        assertEquals("Factory copy", combo());
        assertEquals("Kick 2", pad(5).getText().toString());

        // In edit mode a centre press opens the name dialog; a name already held by another pad,
        // such as Snare, is refused.
        view(R.style.Widget_AppCompat_ListView_Menu).performClick();
        press(5, .5f, .5f);
        name("Boom");
        assertEquals("Boom", pad(5).getText().toString());
        press(5, .5f, .5f);
        name("Snare");
        assertEquals("A pad has already this name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The (1, 1) corner opens the colour dialog, and the clicked colour's array is stored as
        // pad 5's colours.
        press(5, 1, 1);
        Dialog colours = ShadowDialog.getLatestDialog();
        colours.findViewById(R.dimen.abc_text_size_subhead_material).performClick();
        assertArrayEquals(mSampler.getResources().getIntArray(R.array.com_facebook_button_border_color_focused),
                samples().retrieveBankColors("Factory copy")[5]);

        // The (1, 0) corner clears the pad and loads null into 7, pad 5 plus two.
        press(5, 1, 0);
        assertTrue(pad(5).isEmpty());
        assertTrue(engine.calls.contains("load 7 null"));
    }

    @Test
    public void recordModeRecordsTheMicrophoneOnAnEmptyPad() {
        open(true);
        samples().createBank("Live");
        choose("Live");
        View record = view(R.style.Widget_AppCompat_ListView_DropDown);
        record.performClick();
        assertTrue(record.isSelected());
        // With record selected, a centre press on the empty pad records without a toast, names the
        // pad Rec and loads Rec.m4a into 4.
        press(2, .5f, .5f);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("Rec", pad(2).getText().toString());
        assertFalse(pad(2).isEmpty());
        assertTrue(engine.calls.contains("load 4 Rec.m4a"));
        record.performClick();
        assertFalse(record.isSelected());
    }
}
