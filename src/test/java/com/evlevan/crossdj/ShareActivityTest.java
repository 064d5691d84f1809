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
import org.junit.Before;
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

import java.io.File;
import java.util.concurrent.TimeUnit;

import static com.evlevan.crossdj.MediaTracks.waitFor;
import static com.evlevan.crossdj.ShareTestSupport.SHARE;
import static com.evlevan.crossdj.ShareTestSupport.addMix;
import static com.evlevan.crossdj.ShareTestSupport.myMixes;
import static com.evlevan.crossdj.ShareTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ShareActivityTest {

    private MyMixesActivity mMyMixes;

    @Before
    public void setUp() throws Exception {
        RemoteApiStandIn.start(RuntimeEnvironment.getApplication());
        RemoteApiStandIn.addAccount("dj@example.com", "secret");
    }

    /** Opens the share screen by the share button of the first mix in My Mixes. */
    private ActivityController<ShareActivity> share(String title) throws Exception {
        addMix(title, "Live set", null);
        mMyMixes = myMixes();
        row(mMyMixes, 0).findViewById(SHARE).performClick();
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(mMyMixes).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void pick(ShareActivity share, int service) {
        ListView services = (ListView) share.findViewById(R.id.listUploadServices);
        services.performItemClick(null, service, service);
        ShadowLooper.idleMainLooper();
    }

    private static String token(RemoteServices service) {
        return CrossDJApplication.remoteMediaServices.getToken(service);
    }

    @Test
    public void phoneOpensTheLastServiceAndSwitchesInTheDrawer() throws Exception {
        ShareActivity share = share("Drawer mix").get();
        ListView services = (ListView) share.findViewById(R.id.listUploadServices);
        DrawerLayout drawer = (DrawerLayout) share.findViewById(R.id.uploadServices);
        assertNotNull(share.getSupportFragmentManager().findFragmentByTag("MIXCLOUD"));
        TextView mixcloud = (TextView) services.getAdapter().getView(1, null, services).findViewById(R.dimen.abc_edit_text_inset_bottom_material);
        assertEquals(Typeface.BOLD_ITALIC, mixcloud.getTypeface().getStyle());
        assertEquals("Drawer mix", ((EditText) share.findViewById(R.id.share_title)).getText().toString());
        assertEquals(View.GONE, share.findViewById(R.id.share_password_layout).getVisibility());

        assertTrue(share.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        pick(share, 0);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(share.getSupportFragmentManager().findFragmentByTag("SOUNDCLOUD").isVisible());
        assertNull(share.getSupportFragmentManager().findFragmentByTag("MIXCLOUD"));
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_password_layout).getVisibility());
        assertEquals("SOUNDCLOUD", PreferenceManager.getDefaultSharedPreferences(share).getString("last_upload_service", null));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletListsTheServicesBesideTheForm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_upload_service", "SOUNDCLOUD").commit();
        ShareActivity share = share("Tablet mix").get();
        assertNull(share.findViewById(R.id.uploadServices));
        assertTrue(share.findViewById(R.id.listUploadServices).isShown());
        assertNotNull(share.getSupportFragmentManager().findFragmentByTag("SOUNDCLOUD"));
    }

    @Test
    public void withoutAMixTheAppStartsOver() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertTrue(share.isFinishing());
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void soundCloudSignsInByPasswordAfterEmptyAndWrongTries() throws Exception {
        ShareActivity share = share("Password mix").get();
        pick(share, 0);
        EditText email = (EditText) share.findViewById(R.id.share_email);
        EditText password = (EditText) share.findViewById(R.id.share_password);
        assertFalse(share.findViewById(R.id.share_upload).isEnabled());
        share.findViewById(R.id.share_log_in).performClick();
        waitFor(() -> share.getString(R.string.need_to_fill_email_password_to_log_in_to_soundcloud).equals(ShadowToast.getTextOfLatestToast()));

        email.setText("dj@example.com");
        password.setText("wrong");
        share.findViewById(R.id.share_log_in).performClick();
        waitFor(() -> share.getString(R.string.wrong_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(token(RemoteServices.SOUNDCLOUD));

        password.setText("secret");
        share.findViewById(R.id.share_log_in).performClick();
        waitFor(() -> token(RemoteServices.SOUNDCLOUD) != null);
        assertEquals(View.GONE, share.findViewById(R.id.share_sign_in).getVisibility());
        assertTrue(share.findViewById(R.id.share_upload).isEnabled());
    }

    @Test
    public void bothServicesSignInInTheBrowserAndABadCodeIsRefused() throws Exception {
        ActivityController<ShareActivity> controller = share("Browser mix");
        ShareActivity share = controller.get();
        share.findViewById(R.id.share_browser).performClick();
        Uri page = shadowOf(share).getNextStartedActivity().getData();
        assertEquals("/oauth/authorize", page.getPath());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteMediaServices.REDIRECT_URI + "?code=SoundCloud-forged")));
        waitFor(() -> share.getString(R.string.log_in).equals(ShadowToast.getTextOfLatestToast()));

        String redirect = ShareTestSupport.browserSignIn(page, "dj@example.com", "secret");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        waitFor(() -> token(RemoteServices.MIXCLOUD) != null);
        assertNull(token(RemoteServices.SOUNDCLOUD));

        pick(share, 0);
        share.findViewById(R.id.share_browser).performClick();
        page = shadowOf(share).getNextStartedActivity().getData();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ShareTestSupport.browserSignIn(page, "dj@example.com", "secret"))));
        waitFor(() -> token(RemoteServices.SOUNDCLOUD) != null);
        assertEquals(View.GONE, share.findViewById(R.id.share_sign_in).getVisibility());
    }

    @Test
    public void aSignInLeftByTheUserStoresNoToken() throws Exception {
        ShareActivity share = share("Left mix").get();
        pick(share, 0);
        ((EditText) share.findViewById(R.id.share_email)).setText("dj@example.com");
        ((EditText) share.findViewById(R.id.share_password)).setText("secret");
        share.findViewById(R.id.share_log_in).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        share.findViewById(R.id.share_log_in).performClick();
        share.onBackPressed();
        assertTrue(share.isFinishing());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(token(RemoteServices.SOUNDCLOUD));
    }

    @Test
    public void anUploadShowsItsProgressInMyMixesAndAFailureToo() throws Exception {
        ShareTestSupport.signInToSoundCloud("dj");
        ShareActivity share = share("Upload mix").get();
        View soundCloudRow = row(mMyMixes, 0).findViewWithTag("SoundCloud");
        View mixcloudRow = row(mMyMixes, 0).findViewWithTag("Mixcloud");
        assertEquals(View.GONE, soundCloudRow.getVisibility());
        pick(share, 0);
        ((EditText) share.findViewById(R.id.share_title)).setText("Upload mix, edited");
        share.findViewById(R.id.share_upload).performClick();
        waitFor(() -> soundCloudRow.getVisibility() == View.VISIBLE
                && ((ProgressBar) soundCloudRow.findViewById(R.id.share_upload_bar)).getProgress() == 100);
        share.onBackPressed();
        assertEquals("SoundCloud: uploaded", ((TextView) soundCloudRow.findViewById(R.id.share_upload_text)).getText().toString());
        assertEquals(View.GONE, mixcloudRow.getVisibility());
        JSONObject track = RemoteApiStandIn.TRACKS.get(0);
        assertEquals("Upload mix, edited", track.getString("title"));
        assertEquals("Live set", track.getString("description"));
        assertEquals("dj", track.getJSONObject("user").getString("username"));
        assertEquals(new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(), "Upload mix.wav").length(), track.getLong("size"));

        PreferenceManager.getDefaultSharedPreferences(share).edit().putString("mixcloud_access", "Mixcloud-expired").commit();
        row(mMyMixes, 0).findViewById(SHARE).performClick();
        share = Robolectric.buildActivity(ShareActivity.class, shadowOf(mMyMixes).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        pick(share, 1);
        share.findViewById(R.id.share_upload).performClick();
        waitFor(() -> mixcloudRow.getVisibility() == View.VISIBLE);
        assertEquals("Mixcloud: upload failed", ((TextView) mixcloudRow.findViewById(R.id.share_upload_text)).getText().toString());
        assertEquals(1, RemoteApiStandIn.TRACKS.size());
    }
}
