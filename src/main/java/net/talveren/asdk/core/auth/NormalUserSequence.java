/*
 * Drives a normal-user login. If an OAuth access token is already stored, it starts a background
 * user-info update and reports success straight away. Otherwise it makes sure a device UUID
 * exists, reads the user key and starts OAuth, either through one specific installed app or
 * through fetching an app list and handing a request token to single sign-on. mUserKey, mAppList
 * and mHandler are set in earlier steps and read by later asynchronous callbacks. Each path ends
 * in a call on the inherited mListener.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.auth.sso.SingleSignOn;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import net.talveren.oauth.signpost.exception.OAuthException;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalUserSequence extends AuthorizeSequenceBase {
    protected static final String TAG = NormalUserSequence.class.getSimpleName();
    /**
     * Value of the "target" query parameter in the start-authorization scheme. startAuthorization
     * compares against it to pick single sign-on over opening a browser.
     */
    static final String TARGET_APPS = "apps";

    /**
     * Created in startOAuth for the LOGIN flow, so it stays null until OAuth begins.
     */
    protected PerformanceData mPerformData;
    private IPerformanceManager mManager;

    /**
     * Set from AuthorizeContext just before startOAuth. Both the app-list request and the
     * installed-app URL read it, so it must be set before either runs.
     */
    private String mUserKey = null;

    public NormalUserSequence(Context context, String serviceCode) {
        super(context, serviceCode);

        mManager = Injector.getInstance(IPerformanceManager.class);
    }

    @Override
    protected void run() {
        // check if all info in local storage is ready
        if (mAuthorizer.hasOAuthAccessToken()) {
            // skip oauth and request user/friends automatically
            UserInfoUpdater updater = new UserInfoUpdater(mContext);
            // A no-op listener, so any agreement prompt from this background update is dropped.
            UserInfoUpdater.AgreementListener listener = new UserInfoUpdater.AgreementListener() {
                @Override
                public void onNeedAgreement(String message) {
                    // do nothing
                }
            };
            // request() is only issued here, and onSuccess below runs without waiting for its
            // response.
            updater.listener(listener).request();

            // call Listener
            mListener.onSuccess();
        } else {
            // mHasUuid comes from the base class. Without a UUID, the user key is read and OAuth
            // started only after the UUID update succeeds; a failed update ends in onError.
            if (!mHasUuid) {
                DeviceInfo.updateUuid(new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String rawData) {
                        mUserKey = AuthorizeContext.getUserKey();
                        startOAuth();
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String rawData) {
                        mListener.onError();
                    }
                });
            } else {
                mUserKey = AuthorizeContext.getUserKey();
                startOAuth();
            }

        }

    }

    private void startOAuth() {
        mPerformData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.LOGIN);

        // The sandbox never tries the installed-app path and always uses the app-list flow.
        if (Url.isSandbox()) {
            startSso();
        } else {
            // trySso returns false only when the package is missing. Once it returns true, a
            // failure reports onError and does not fall back to startSso.
            if (!trySso()) {
                startSso();
            }
        }
    }

    /**
     * Try to SignOn using the installed GREE app.
     * 
     * @return true - the GREE app is installed and SSO was started / false - it is not installed
     */
    private boolean trySso() {
        // A null package-info lookup means the package is not installed.
        if (Util.getPackageInfo(mContext, "jp.gree.android.app") == null) {
            return false;
        }

        mAuthorizer.retrieveRequestToken(null,
                new AuthorizerCore.OnOAuthResponseListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        startSsoWithGreeApp(response);
                    }

                    @Override
                    public void onFailure(OAuthException e) {
                        mListener.onError();
                    }
                });

        return true;
    }

    private void startSsoWithGreeApp(String token) {
        // The request-token response serves as the URL base, and "&context=" plus the user key is
        // appended. For example, "...?oauth_token=abc" becomes "...?oauth_token=abc&context=KEY".
        StringBuilder url = new StringBuilder(token)
                .append("&context=")
                .append(mUserKey);
        SetupActivity.requestAuthorization(mContext, url.toString(),
                "jp.gree.android.app", mListener, mHandler);
    }

    private static String getEnterAsNormalUserString() {
        // Yields "<start scheme>?target=apps", so startAuthorization, given this string, always
        // takes the single sign-on branch.
        return Scheme.getStartAuthorizationScheme() + "?target=" + TARGET_APPS;
    }

    /**
     * Picks sns native apps' information up. And Request verifier with user
     * token to AppsGREE.
     */
    private void startSso() {
        OAuthUtil.requestAppList(mUserKey, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    GLog.d(TAG, "app list = " + response);
                    // Kept in mAppList because the request-token callback in startAuthorization
                    // later reads its "entry" array. A body that fails to parse ends in onError
                    // before authorization starts.
                    mAppList = new JSONObject(response);
                    startAuthorization(getEnterAsNormalUserString());
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    mListener.onError();
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String rawData) {
                mListener.onError();
            }
        });
    }

    private void startAuthorization(String scheme) {
        final Uri uri = Uri.parse(scheme);
        if (uri == null) {
            GLog.w(TAG, "Illegal scheme for start-authorization.");
            mListener.onError();
        }

        // The injected DAO is cast to NormalAuthDao. It is initialised with the same authorizer,
        // context and listener, and its redirect to SetupActivity is turned off.
        NormalAuthDao dao = (NormalAuthDao) Injector.getInstance(OAuthNormalDao.class);
        dao.initalize(mAuthorizer, mContext, mListener);
        dao.setRedircetToSetupActivity(false);
        mAuthorizer.retrieveRequestToken(null,
                new AuthorizerCore.OnOAuthResponseListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // A target of "apps" passes the response and the app list's "entry"
                            // array to SingleSignOn. Any other target opens the response in a
                            // browser and reports onError if no browser starts.
                            String targetApps = uri.getQueryParameter("target");
                            if (TARGET_APPS.equals(targetApps)) {
                                // SSO
                                GLog.d(TAG, "Request Verifier in Native apps url=" + response);
                                JSONArray entry = null;
                                entry = mAppList.getJSONArray("entry");
                                SingleSignOn.searchAndRequestAuthorization(mContext, response,
                                        entry, null, mUserKey, mHandler);
                            } else {
                                // WebView
                                if (!Util.startBrowser(mContext, response)) {
                                    mListener.onError();
                                }
                            }
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                            // A missing or malformed "entry" array reports onCancel here, not
                            // onError.
                            mListener.onCancel();
                        }
                    }

                    @Override
                    public void onFailure(OAuthException e) {
                        mListener.onError();
                    }
                });
    }

    /**
     * Stays null until startSso's success callback parses the app list.
     */
    JSONObject mAppList = null;

    /**
     * Handed to SetupActivity and SingleSignOn. A message with what == 1 while no access token
     * exists retries fetching a request token; any other message reports onError.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!(mAuthorizer.hasOAuthAccessToken()) && (msg.what == 1)) {
                // Retry to get the temporary token
                mAuthorizer.retrieveRequestToken(null,
                        new AuthorizerCore.OnOAuthResponseListener<String>() {

                            @Override
                            public void onSuccess(String response) {
                                // A successful retry only clears the request-token parameters and
                                // calls no listener method.
                                mAuthorizer.clearRequestTokenParams();
                            }

                            @Override
                            public void onFailure(OAuthException e) {
                                // On failure an error alert is shown and onError fires when it
                                // closes. The request-token parameters are cleared right after the
                                // alert is set up.
                                OAuthUtil.handleException(e, mContext, null, null,
                                        new OAuthUtil.OnCloseOAuthAlertListener() {
                                            @Override
                                            public void onClose() {
                                                mListener.onError();
                                            }
                                        });
                                mAuthorizer.clearRequestTokenParams();
                            }
                        });
            } else {
                mListener.onError();
            }
        }
    };
}
