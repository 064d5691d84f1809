/*
 * Shows and runs one service's upload form for one mix, both read from the fragment's arguments,
 * and records that service as "last_upload_service". Signing in starts an AuthTask with that
 * service's client. The form listens to the shared preferences and checks for a token on every
 * change, so a token AuthTask stores hides the sign-in and enables the upload button. The upload
 * runs on an AsyncTask and turns transferred byte counts into percentages for showUpload.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.utils.AuthTask;
import com.evlevan.crossdj.widgets.MixUploadLayout;
import com.remixlive.crossdjvirtual.R;
import com.soundcloud.api.Request;

import java.io.File;
import java.io.IOException;

/**
 * The upload form of one service ("upload_service") for one mix (the MyMixesAdapter keys): the
 * mix's cover, title and comment, the sign-in (SoundCloud also by e-mail and password; both in the
 * browser, whose redirect code comes back through setAuthTokenToRemoteMediaAsync) and the upload.
 * Its progress goes to the mix's row in My Mixes, and it goes on after the share screen closes.
 */
public class ShareFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private RemoteMediaServices.RemoteServices mService;
    private SharedPreferences mPreferences;
    private AuthTask mAuthTask;
    private EditText mTitleView, mCommentView, mEmailView, mPasswordView;
    private View mSignInLayout;
    private Button mUploadButton;
    private TextView mStatusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument must be an enum constant name, "SOUNDCLOUD" or "MIXCLOUD"; any other value
        // throws IllegalArgumentException.
        mService = RemoteMediaServices.RemoteServices.valueOf(getArguments().getString(ShareActivity.UPLOAD_SERVICE_KEY));
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mPreferences.edit().putString("last_upload_service", mService.name()).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle mix = getArguments();
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        ((ShareActivity) getActivity()).getImageResizer().loadImage(mix.getString(MyMixesAdapter.MIX_COVER_KEY), view.findViewById(R.id.share_cover));
        mTitleView = (EditText) view.findViewById(R.id.share_title);
        mTitleView.setText(mix.getString(MyMixesAdapter.MIX_TITLE_KEY));
        mCommentView = (EditText) view.findViewById(R.id.share_comment);
        mCommentView.setText(mix.getString(MyMixesAdapter.MIX_COMMENT_KEY));
        mEmailView = (EditText) view.findViewById(R.id.share_email);
        mPasswordView = (EditText) view.findViewById(R.id.share_password);
        mSignInLayout = view.findViewById(R.id.share_sign_in);
        mStatusView = (TextView) view.findViewById(R.id.share_status);
        mUploadButton = (Button) view.findViewById(R.id.share_upload);
        mUploadButton.setText("Upload to " + CrossDJApplication.remoteMediaServices.getServiceName(mService));
        boolean soundCloud = mService == RemoteMediaServices.RemoteServices.SOUNDCLOUD;
        view.findViewById(R.id.share_password_layout).setVisibility(soundCloud ? View.VISIBLE : View.GONE);
        // All three buttons share onClick; its default branch is the upload button.
        for (int id : new int[]{R.id.share_log_in, R.id.share_browser, R.id.share_upload})
            view.findViewById(id).setOnClickListener(this);
        // Registered with the views and removed in onDestroyView, so showSignIn never runs on
        // views that are gone.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        showSignIn();
        return view;
    }

    @Override
    public void onDestroyView() {
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    /** The sign-in shows until AuthTask has stored a token for the service. */
    private void showSignIn() {
        boolean signedIn = CrossDJApplication.remoteMediaServices.getToken(mService) != null;
        mSignInLayout.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        mUploadButton.setEnabled(signedIn);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Runs on any key's change, not only the token keys; recomputing is cheap.
        showSignIn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_log_in:
                signIn(AuthTask.AuthentificationMode.NORMAL, mEmailView.getText().toString(), mPasswordView.getText().toString());
                break;
            case R.id.share_browser:
                startActivity(new Intent(Intent.ACTION_VIEW, CrossDJApplication.remoteMediaServices.getAuthorizationUri(mService)));
                break;
            default:
                upload();
        }
    }

    public void setAuthTokenToRemoteMediaAsync(String authCode) {
        signIn(AuthTask.AuthentificationMode.FACEBOOK, authCode);
    }

    private void signIn(AuthTask.AuthentificationMode mode, String... params) {
        // A new task each time replaces the reference, so exitShareFragment can cancel only the
        // latest one.
        mAuthTask = new AuthTask(getActivity(), mode, mService, CrossDJApplication.remoteMediaServices.getApiWrapper(mService));
        mAuthTask.execute(params);
    }

    private void upload() {
        // Values are copied into finals at tap time, so the background task reads neither fields
        // nor views.
        final RemoteMediaServices.RemoteServices service = mService;
        final String serviceName = CrossDJApplication.remoteMediaServices.getServiceName(service);
        final String mixPath = getArguments().getString(MyMixesAdapter.MIX_PATH_KEY);
        final String cover = getArguments().getString(MyMixesAdapter.MIX_COVER_KEY);
        final String title = mTitleView.getText().toString(), comment = mCommentView.getText().toString();
        // At least 1, because File.length gives 0 for an empty or missing file and the percentage
        // divides by it.
        final long length = Math.max(new File(mixPath).length(), 1);
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    CrossDJApplication.remoteMediaServices.upload(service, mixPath, title, comment, cover, new Request.TransferProgressListener() {
                        @Override
                        public void transferred(long amount) {
                            // E.g. 5,000,000 of 10,000,000 bytes gives 50. The value is capped at
                            // 99, so 100 appears only after the upload returns.
                            publishProgress((int) Math.min(99, amount * 100 / length));
                        }
                    });
                    return true;
                } catch (IOException e) {
                    // A failed upload returns false, which onPostExecute shows as -1.
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... percent) {
                showUpload(mixPath, serviceName, percent[0]);
            }

            @Override
            protected void onPostExecute(Boolean uploaded) {
                showUpload(mixPath, serviceName, uploaded ? 100 : -1);
            }
        }.execute();
    }

    private void showUpload(String mixPath, String serviceName, int percent) {
        MixUploadLayout.setProgress(mixPath, serviceName, percent);
        // -1 shows "Upload failed", 100 shows "Uploaded", and e.g. 42 shows "Uploading 42 %". The
        // row in My Mixes gets the same value.
        mStatusView.setText(percent < 0 ? "Upload failed" : percent == 100 ? "Uploaded" : "Uploading " + percent + " %");
    }

    /** The share screen closes: a sign-in still running is dropped; an upload goes on. */
    public void exitShareFragment() {
        // cancel(true) may interrupt the task's thread.
        if (mAuthTask != null)
            mAuthTask.cancel(true);
    }
}
