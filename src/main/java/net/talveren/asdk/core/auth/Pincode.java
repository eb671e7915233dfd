/*
 * Talks to the server for phone-number pin-code verification, either for registration or for an
 * account upgrade, with isUpgrade choosing the URL. requestSMS and requestIVR post the country,
 * phone number and app id as JSON, and the IVR request adds is_ivr=1. commit posts the pin code.
 * On registration it reads an OAuth token, secret and user id from the reply, stores them, hands
 * the token and secret to the authorizer and saves a session cookie value from the headers before
 * reporting success. A null listener silently drops the result.
 */
package net.talveren.asdk.core.auth;

import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class Pincode implements IPinCode {
    private static final String TAG = Pincode.class.getSimpleName();

    @Override
    public void requestSMS(String country, String telno, final boolean isUpgrade,
            final RequestListener listener) {
        String url = "";
        if (isUpgrade) {
            url = Url.getUpgradeBySmsPincode();
        } else {
            url = Url.getRegisterBySmsPincode();
        }

        // TreeMap iterates its keys in sorted order, so the body's parameters come out in key
        // order.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("country", country);
        params.put("telno", telno);
        params.put("app_id", CoreData.get("applicationId"));

        JsonClient client = new JsonClient();
        client.http(url, 1, BaseClient.toEntityJson(params), false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers,
                            String rawData) {
                        if (null != listener) {
                            // The response body is ignored; only the fact that the request
                            // succeeded is passed on.
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers,
                            String rawData) {
                        if (null != listener) {
                            // Failures pass the raw status, headers and body through unchanged so
                            // the caller can inspect them.
                            listener.onFailure(statusCode, headers, rawData);
                        }
                    }
                });
    }

    @Override
    public void requestIVR(String country, String telno, final boolean isUpgrade,
            final RequestListener listener) {
        String url = "";
        if (isUpgrade) {
            url = Url.getUpgradeBySmsPincode();
        } else {
            url = Url.getRegisterBySmsPincode();
        }

        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("country", country);
        params.put("telno", telno);
        params.put("app_id", CoreData.get("applicationId"));
        // This flag is the only difference between this body and the one requestSMS sends.
        params.put("is_ivr", 1);

        JsonClient client = new JsonClient();
        client.http(url, 1, BaseClient.toEntityJson(params), false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers,
                            String rawData) {
                        if (null != listener) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers,
                            String rawData) {
                        if (null != listener) {
                            listener.onFailure(statusCode, headers, rawData);
                        }
                    }
                });
    }

    @Override
    public void commit(String country, String telno, String pincode, final boolean isUpgrade,
            final CommitListener listener) {
        String url = "";
        if (isUpgrade) {
            url = Url.getUpgradeBySmsCommit();
        } else {
            url = Url.getRegisterBySmsCommit();
        }

        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("country", country);
        params.put("telno", telno);
        // Unlike the pin-code requests, commit sends no app_id.
        params.put("pincode", pincode);

        JsonClient client = new JsonClient();
        client.http(url, 1, BaseClient.toEntityJson(params), false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers,
                            String rawData) {
                        GLog.d(TAG, "commit result received");
                        // For an upgrade nothing is parsed or stored, and success is reported
                        // straight away.
                        if (isUpgrade) {
                            if (null != listener) {
                                listener.onSuccess();
                            }
                        } else {
                            try {
                                JSONObject json = new JSONObject(rawData);
                                // All three getString calls run before any storage write. A
                                // missing key throws into the catch below, leaving storage
                                // untouched and reporting onFailure with the HTTP success status.
                                String token = json.getString("oauth_token");
                                String secret = json.getString("oauth_token_secret");
                                String userId = json.getString("user_id");
                                OAuthStorage storage = new OAuthStorage(Core.getInstance()
                                        .getContext());
                                storage.setToken(token);
                                storage.setSecret(secret);
                                storage.setUserId(userId);
                                // Keeps the in-memory authorizer in step with the values just
                                // written to OAuthStorage.
                                Injector.getInstance(IAuthorizer.class).setTokenWithSecret(token,
                                        secret);

                                // save gssid
                                saveGssIdFromHeader(headers);

                                if (null != listener) {
                                    listener.onSuccess();
                                }
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                if (null != listener) {
                                    listener.onFailure(statusCode, headers, rawData);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String rawData) {
                        if (null != listener) {
                            listener.onFailure(statusCode, headers, rawData);
                        }
                    }
                });
    }

    /**
     * サーバーから取得したヘッダーよりgssid取得して保存を行う
     */
    private void saveGssIdFromHeader(HeaderIterator headers) {
        // Walks every header, splits each Set-Cookie value on ';' and takes the text after '=' in
        // any piece containing the gssid key followed by '='. For example, with key k, "k=abc;
        // Path=/" gives pieces "k=abc" and " Path=/". The first matches, split gives ["k","abc"],
        // and "k=abc" is stored encrypted. A piece with nothing after '=' is skipped by the length
        // check.
        while (headers.hasNext()) {
            Header header = headers.nextHeader();
            if (header.getName().equals("Set-Cookie")) {
                String[] cookies = header.getValue().split(";");
                for (String cookie : cookies) {
                    if (cookie.contains(CookieStorage.getGssIdKey() + "=")) {
                        String[] values = cookie.split("=");
                        if (values.length > 1) {
                            String gssId = values[1];
                            GLog.d(TAG, "gssid received");
                            CookieStorage.setSessionsWithEncrypt(CookieStorage.getGssIdKey() + "=" + gssId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback for requestSMS and requestIVR. onFailure receives the raw HTTP status, headers and
     * body.
     */
    public static interface RequestListener {
        public void onSuccess();

        public void onFailure(int statusCode, HeaderIterator headers, String rawData);
    }

    /**
     * Callback for commit. onFailure also fires when a registration reply lacks the expected token
     * fields.
     */
    public static interface CommitListener {
        public void onSuccess();

        public void onFailure(int statusCode, HeaderIterator headers, String rawData);
    }
}
