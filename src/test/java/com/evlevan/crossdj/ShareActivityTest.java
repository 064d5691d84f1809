/*
 * Exercises the share screen as opened from a mix's row in My Mixes: which service form is shown
 * first, the drawer on phones against the side list on tablets, starting over when no mix is
 * given, sign-in by password and by browser redirect, and upload status reported back on the My
 * Mixes row. ShareTestSupport supplies the steps: openFromRow adds a mix and clicks a row button,
 * startServices starts RemoteApiStandIn with its test account, and browserSignIn follows the
 * sign-in page to its redirect. Results that arrive later are polled with waitFor instead of being
 * asserted right after a click.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.crossdj.RemoteMediaServices.RemoteServices;
import com.remixlive.crossdjvirtual.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.evlevan.crossdj.MediaTracks.waitFor;
import static com.evlevan.crossdj.ShareTestSupport.browserSignIn;
import static com.evlevan.crossdj.ShareTestSupport.openFromRow;
import static com.evlevan.crossdj.ShareTestSupport.row;
import static com.evlevan.crossdj.ShareTestSupport.startServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ShareActivityTest {

    /**
     * Passed to openFromRow as the id of the row button to click; the mix it adds always has the
     * description "Live set", checked in the upload test.
     */
    private static final int SHARE = android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog;

    /** The share screen as the share button of a mix's row in My Mixes opens it. */
    private static ActivityController<ShareActivity> share(String title) throws Exception {
        // My Mixes starts the share screen with a plain startActivity, which the shadow only
        // records; the screen is then built from that intent.
        Intent open = shadowOf(openFromRow(title, SHARE)).getNextStartedActivity();
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, open).setup();
        // Lets the fragment transactions the screen posted while starting run before tests look up
        // fragments.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void pick(ShareActivity share, int service) {
        ((ListView) share.findViewById(R.id.listUploadServices)).performItemClick(null, service, service);
        ShadowLooper.idleMainLooper();
    }

    private static void click(ShareActivity share, int id) {
        share.findViewById(id).performClick();
    }

    private static String token(RemoteServices service) {
        // Null until that service has been signed in to.
        return CrossDJApplication.remoteMediaServices.getToken(service);
    }

    /** Runs the drawer's slide: Robolectric draws no frames, which would scroll it. */
    private static void slide(DrawerLayout drawer) {
        // 60 steps of 16 ms, about 960 ms of clock; each computeScroll advances the drawer's
        // scroller by one frame.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void phoneOpensTheLastServiceAndSwitchesInTheDrawer() throws Exception {
        ShareActivity share = share("Drawer mix").get();
        ListView services = (ListView) share.findViewById(R.id.listUploadServices);
        DrawerLayout drawer = (DrawerLayout) share.findViewById(R.id.uploadServices);
        // With no last_upload_service saved, the Mixcloud form is shown first, and its row at
        // position 1 is set in bold italic.
        assertNotNull(share.getSupportFragmentManager().findFragmentByTag("MIXCLOUD"));
        TextView mixcloud = (TextView) services.getAdapter().getView(1, null, services).findViewById(R.dimen.abc_edit_text_inset_bottom_material);
        assertEquals(Typeface.BOLD_ITALIC, mixcloud.getTypeface().getStyle());
        assertEquals("Drawer mix", ((EditText) share.findViewById(R.id.share_title)).getText().toString());

        // The home item opens the drawer and counts as handled.
        assertTrue(share.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        pick(share, 0);
        slide(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertTrue(share.getSupportFragmentManager().findFragmentByTag("SOUNDCLOUD").isVisible());
        // Picking a service closes the drawer, shows that service's form and saves it as
        // last_upload_service for the next opening.
        assertEquals("SOUNDCLOUD", PreferenceManager.getDefaultSharedPreferences(share).getString("last_upload_service", null));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletListsTheServicesBesideTheForm() throws Exception {
        // The service saved here decides which form the screen shows first.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_upload_service", "SOUNDCLOUD").commit();
        ShareActivity share = share("Tablet mix").get();
        // The tablet layout has no drawer; the service list is shown beside the form.
        assertNull(share.findViewById(R.id.uploadServices));
        assertTrue(share.findViewById(R.id.listUploadServices).isShown());
        assertNotNull(share.getSupportFragmentManager().findFragmentByTag("SOUNDCLOUD"));
    }

    @Test
    public void withoutAMixTheAppStartsOver() {
        // Built with no intent, so no mix is given: the screen finishes and restarts the app from
        // SplashActivity in a cleared task.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertTrue(share.isFinishing());
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void soundCloudSignsInByPasswordAfterEmptyWrongAndDroppedTries() throws Exception {
        startServices(false);
        ShareActivity share = share("Password mix").get();
        pick(share, 0);
        // Upload stays disabled until a sign-in succeeds.
        assertFalse(share.findViewById(R.id.share_upload).isEnabled());
        click(share, R.id.share_log_in);
        waitFor(() -> share.getString(R.string.need_to_fill_email_password_to_log_in_to_soundcloud).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) share.findViewById(R.id.share_email)).setText("dj");
        ((EditText) share.findViewById(R.id.share_password)).setText("wrong");
        click(share, R.id.share_log_in);
        waitFor(() -> share.getString(R.string.wrong_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) share.findViewById(R.id.share_password)).setText("secret");
        synchronized (RemoteApiStandIn.class) {
            // The server answers only once the dialog is dismissed and the task cancelled.
            click(share, R.id.share_log_in);
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
        }
        // Gives the held-back answer time to come in once the block above has ended; idling then
        // delivers anything it posted. The token must still be null, which shows that the answer
        // to a cancelled sign-in is dropped.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(token(RemoteServices.SOUNDCLOUD));
        // A fresh try with the same password then signs in, hides the sign-in form and enables
        // upload.
        click(share, R.id.share_log_in);
        waitFor(() -> token(RemoteServices.SOUNDCLOUD) != null);
        assertEquals(View.GONE, share.findViewById(R.id.share_sign_in).getVisibility());
        assertTrue(share.findViewById(R.id.share_upload).isEnabled());
    }

    @Test
    public void bothServicesSignInInTheBrowserAndAForgedCodeIsRefused() throws Exception {
        startServices(false);
        ActivityController<ShareActivity> controller = share("Browser mix");
        ShareActivity share = controller.get();
        click(share, R.id.share_browser);
        Uri page = shadowOf(share).getNextStartedActivity().getData();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteMediaServices.REDIRECT_URI + "?code=Mixcloud-forged")));
        waitFor(() -> share.getString(R.string.log_in).equals(ShadowToast.getTextOfLatestToast()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browserSignIn(page))));
        waitFor(() -> token(RemoteServices.MIXCLOUD) != null);
        assertNull(token(RemoteServices.SOUNDCLOUD));

        pick(share, 0);
        click(share, R.id.share_browser);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browserSignIn(shadowOf(share).getNextStartedActivity().getData()))));
        waitFor(() -> token(RemoteServices.SOUNDCLOUD) != null);
        assertEquals(View.GONE, share.findViewById(R.id.share_sign_in).getVisibility());

        // Recreated from its saved state, the screen keeps the one form it showed.
        ShareActivity recreated = controller.recreate().get();
        // Counts ShareFragment instances among all fragments, so a second form added on recreation
        // would fail this.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShareFragment).count());
    }

    @Test
    public void anUploadShowsItsProgressInMyMixesAndSoDoesAFailure() throws Exception {
        // Starts already signed in to SoundCloud, while Mixcloud gets a stored access token,
        // "Mixcloud-expired"; its upload below ends in failure.
        startServices(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mixcloud_access", "Mixcloud-expired").commit();
        MyMixesActivity myMixes = openFromRow("Upload mix", SHARE);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(myMixes).getNextStartedActivity()).setup().get();
        // Each service's status view sits in row 0 under a tag with the service's name;
        // SoundCloud's stays GONE until an upload starts.
        View soundCloud = row(myMixes, 0).findViewWithTag("SoundCloud");
        View mixcloud = row(myMixes, 0).findViewWithTag("Mixcloud");
        assertEquals(View.GONE, soundCloud.getVisibility());
        pick(share, 0);
        ((EditText) share.findViewById(R.id.share_title)).setText("Upload mix, edited");
        click(share, R.id.share_upload);
        waitFor(() -> "SoundCloud: uploaded".equals(((TextView) soundCloud.findViewById(R.id.share_upload_text)).getText().toString()));
        assertEquals(100, ((ProgressBar) soundCloud.findViewById(R.id.share_upload_bar)).getProgress());
        pick(share, 1);
        click(share, R.id.share_upload);
        // Back is pressed right after starting the Mixcloud upload, and its failure still shows on
        // the My Mixes row.
        share.onBackPressed();
        waitFor(() -> "Mixcloud: upload failed".equals(((TextView) mixcloud.findViewById(R.id.share_upload_text)).getText().toString()));

        assertEquals(1, RemoteApiStandIn.TRACKS.size());
        JSONObject track = RemoteApiStandIn.TRACKS.get(0);
        assertEquals("Upload mix, edited", track.getString("title"));
        assertEquals("Live set", track.getString("description"));
        assertEquals(ShareTestSupport.file("Upload mix").length(), track.getLong("size"));
    }
}
