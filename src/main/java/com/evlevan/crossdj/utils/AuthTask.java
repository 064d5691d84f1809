/*
 * Exchanges login credentials or an authorization code for a service access token off the main
 * thread, then stores the token in the default shared preferences. onPreExecute shows a progress
 * dialog, and dismissing that dialog cancels the task. doInBackground picks the password login or
 * the code login by mode, using an ApiWrapper. onPostExecute closes the dialog and either saves
 * the token under a per-service key or shows errorMsgId as a toast. The dialog, the saving and the
 * toast all happen only when the context passed in was an Activity.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.crossdj.RemoteMediaServices;
import com.remixlive.crossdjvirtual.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.CloudAPI;
import com.soundcloud.api.Token;

import java.io.IOException;

public class AuthTask extends AsyncTask<String, Void, String> {

    /**
     * These are the preference keys saveTokenSetting writes under, one for each service.
     */
    public static String AUTH_SOUNDCLOUD_KEY = "soundcloud_access";
    public static String AUTH_MIXCLOUD_KEY = "mixcloud_access";

    ProgressDialog mProgress;

    public static final String client_id = "YOUR_CLIENT_ID";
    public static final String client_secret = "YOUR_CLIENT_SECRET";

    /**
     * This is the message shown when no specific failure was recorded, for example a failed code
     * login or a wrapper that is not an ApiWrapper. It is written on the background thread and
     * read in onPostExecute.
     */
    int errorMsgId = R.string.log_in;

    public enum AuthentificationMode {NORMAL, FACEBOOK}

    private AuthentificationMode mAuthMode;
    private RemoteMediaServices.RemoteServices mAuthToService;
    /**
     * Only an ApiWrapper instance can produce a token; null or any other type makes both login
     * paths return null.
     */
    private Object mAuthWrapper;
    private Context mActivityContext;

    public AuthTask(Context context, AuthentificationMode authMode, RemoteMediaServices.RemoteServices authToService, Object authWrapper) {
        mAuthMode = authMode;
        mAuthToService = authToService;
        mAuthWrapper = authWrapper;
        // A non-Activity context is dropped, which leaves the task without a dialog, toast or
        // saved token.
        if (context instanceof Activity) {
            mActivityContext = context;
        }
    }

    public AuthTask(Context context, AuthentificationMode authMode, RemoteMediaServices.RemoteServices authToService) {
        this(context, authMode, authToService, null);
    }

    @Override
    protected void onPreExecute() {
        if (mActivityContext != null) {
            mProgress = new ProgressDialog(mActivityContext);
            mProgress.setMessage(mActivityContext.getString(R.string.loading));
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
            // A user dismissal cancels the task, so onPostExecute is skipped and no token is
            // saved. The dismiss call in onPostExecute also fires this listener, but only after
            // the task has already finished.
            mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AuthTask.this.cancel(true);
                }
            });
        }
    }

    /**
     * params[0] is the authorization code; exceptions are only printed, so a failure leaves
     * errorMsgId at its default.
     */
    private String doFacebookLogin(String... params) {
        String scToken = null;
        if (params.length > 0 && mAuthWrapper instanceof ApiWrapper) {
            ApiWrapper api = (ApiWrapper) mAuthWrapper;
            Token token = null;
            try {
                token = api.authorizationCode(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (token != null)
                scToken = token.access;
        }
        return scToken;
    }

    private String doNormalLogin(String... params) {
        String scToken = null;
        if (params.length > 1 && mAuthWrapper instanceof ApiWrapper) {
            ApiWrapper api = (ApiWrapper) mAuthWrapper;
            // Both values must be non-empty. For ("a@b", ""), no network call is made and the
            // fill-in message is chosen.
            if (params[0] != null && !params[0].isEmpty() && params[1] != null && !params[1].isEmpty()) {
                Token token = null;
                try {
                    token = api.login(params[0], params[1], "non-expiring");
                } catch (CloudAPI.InvalidTokenException e) {
                    errorMsgId = R.string.wrong_username_or_password;
                } catch (IOException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                }
                if (token != null) {
                    Log.i("SoundCloud Connect", "Successfully retrieve Token");
                }
                if (token != null)
                    scToken = token.access;
            } else {
                errorMsgId = R.string.need_to_fill_email_password_to_log_in_to_soundcloud;
            }
        }
        return scToken;
    }

    @Override
    protected String doInBackground(String... params) {
        String scToken = null;
        switch (mAuthMode) {
            case NORMAL:
                scToken = doNormalLogin(params);
                break;
            case FACEBOOK:
                scToken = doFacebookLogin(params);
                break;
            default:
                break;
        }
        return scToken;
    }

    /**
     * Writes nothing for a service with no key or for null preferences.
     */
    public static void saveTokenSetting(RemoteMediaServices.RemoteServices authToService, String token, SharedPreferences preferences) {
        String tokenKey = null;
        switch (authToService) {
            case SOUNDCLOUD:
                tokenKey = AUTH_SOUNDCLOUD_KEY;
                break;
            case MIXCLOUD:
                tokenKey = AUTH_MIXCLOUD_KEY;
                break;
            default:
                break;
        }
        if (tokenKey != null && preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(tokenKey, token);
            editor.commit();
        }
    }

    @Override
    protected void onPostExecute(String scToken) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        if (mActivityContext != null) {
            // A null token means failure, and only then is errorMsgId shown.
            if (scToken != null) {
                saveTokenSetting(mAuthToService, scToken, PreferenceManager.getDefaultSharedPreferences(mActivityContext));
            } else {
                Toast.makeText(mActivityContext, errorMsgId, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
