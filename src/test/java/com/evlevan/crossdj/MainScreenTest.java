/*
 * Starts the main screen under a phone configuration and a tablet configuration and checks the
 * layout each gives both decks. Each deck's player area shows its jogwheel, collection button and
 * play button, and holds a CrossAnimator of pages. The phone puts a MixerView among those pages
 * and has no mixer frame, while the tablet places the mixers between the decks and mirrors the
 * pitch faders.
 */
package com.evlevan.crossdj;

import android.view.View;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evlevan.crossdj.EngineTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen starts with both decks, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Asserts the controls every deck shows in both layouts, then returns the deck's page switcher
     * for the layout-specific checks.
     */
    private static CrossAnimator pages(CrossDJActivity main, int deck) {
        View area = main.getPlayerFragment(deck).getPlayerAreaView();
        assertTrue(area.findViewById(R.id.jogwheel).isShown());
        assertTrue(area.findViewById(R.id.collection_button).isShown());
        assertTrue(area.findViewById(R.id.button_play).isShown());
        return (CrossAnimator) area.findViewById(R.id.sliding_overlay_context);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void phoneShowsBothDecksEachWithItsMixerPageAndThePageSwitches() {
        CrossDJActivity main = startMain();
        assertFalse(CrossDJActivity.isLayoutTablet);
        for (int deck = 0; deck < 2; deck++) {
            CrossAnimator pages = pages(main, deck);
            // On a phone each deck has four pages, opens on page 3 and carries its mixer as page
            // 1; it has no pitch fader.
            assertEquals(4, pages.getChildCount());
            assertEquals(3, pages.getDisplayedChild());
            assertTrue(pages.getChildAt(1) instanceof MixerView);
            assertNull(main.getPlayerFragment(deck).getPlayerAreaView().findViewById(R.id.pitch_view));
        }
        for (int id : new int[]{R.id.loc_button, R.id.mix_button, R.id.fx_button, R.id.cross_slider, R.id.more_button, R.id.sync_meter}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertNull(main.findViewById(R.id.mixer_frame));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletShowsBothDecksWithTheMixersBetweenThemAndMirroredPitchFaders() {
        CrossDJActivity main = startMain();
        // The sw600dp qualifier selects the tablet layout.
        assertTrue(CrossDJActivity.isLayoutTablet);
        for (int deck = 0; deck < 2; deck++) {
            CrossAnimator pages = pages(main, deck);
            // A tablet deck has three pages and opens on page 2, since the mixers sit outside the
            // decks.
            assertEquals(3, pages.getChildCount());
            assertEquals(2, pages.getDisplayedChild());
        }
        assertTrue(main.findViewById(R.id.mixer_left).isShown());
        assertTrue(main.findViewById(R.id.mixer_right) instanceof MixerView);
        // The mixers are already in view here, so the mix button is hidden.
        assertFalse(main.findViewById(R.id.mix_button).isShown());
        assertTrue(main.findViewById(R.id.cross_slider).isShown());
        assertTrue(main.findViewById(R.id.more_button).isShown());

        View areaA = main.getPlayerFragment(0).getPlayerAreaView();
        View areaB = main.getPlayerFragment(1).getPlayerAreaView();
        // Deck A's pitch fader lies left of its jogwheel and deck B's lies right of it, making the
        // two decks mirror images.
        assertTrue(areaA.findViewById(R.id.pitch_view).getLeft() < areaA.findViewById(R.id.jogwheel).getLeft());
        assertTrue(areaB.findViewById(R.id.pitch_view).getLeft() > areaB.findViewById(R.id.jogwheel).getLeft());
    }
}
