/*
 * Sends HTTP requests to the mall's server and wraps each one as a lazy AsyncResult that gives a
 * Response. The nested request classes build a path and an optional form body, then hand them to
 * call. call runs in place: it resolves the url, adds the stored session as a bearer token, writes
 * the body, reads the reply text and sets it on a Response whose code depends only on the HTTP
 * status. Nothing goes over the network until the caller executes the AsyncResult, and every
 * execution sends the request again.
 */
package com.fenvaza.mallcomm.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvaza.mallcomm.Helpers.network.ConnectionFactory;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.model.settings.FeatureFlags;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;
import com.fenvaza.mallcomm.api.result.ResultCode;
import com.fenvaza.mallcomm.sso.SsoUser;
import com.fenvaza.mallcomm.urconnect.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Speaks JSON over HTTP to the mall's server, whose base url is the setting R.string.api_base_url.
 * Bodies go as forms; a signed-in user's session (UserPrefs "session") goes with every request.
 */
public class ApiClient {

    /**
     * Content type of every body built by form; uploadAvatar is the only shown call that sends
     * another.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /** Sends one request in place and reads the answer; a path without a scheme is on the server. */
    public static Response call(String method, String path, byte[] body, String contentType) {
        try {
            // A path starting with "http" (so https too) is used as the whole url. Any other path
            // is appended to the base url with nothing in between, so "settings?names=a" needs the
            // base url to end in a slash.
            String url = path.startsWith("http") ? path : MallcommApplication.getStringResource(R.string.api_base_url) + path;
            HttpURLConnection connection = (HttpURLConnection) ConnectionFactory.getInstance().openConnection(new URL(url));
            // Both waits are 15 seconds; a timeout raises an IOException, which ends in the catch
            // below with an Unknown response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            // The session is read again on every call, so signing in or out affects the next
            // request at once; with no stored session no Authorization header is sent.
            String session = MallcommApplication.getInstance().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("session", null);
            if (session != null) {
                connection.setRequestProperty("Authorization", "Bearer " + session);
            }
            // Without a body no output stream is opened, so GET and DELETE carry no Content-Type.
            // The try block closes the stream before the response code is read.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request if it has not gone yet and waits for the status
            // line.
            int status = connection.getResponseCode();
            // For status 400 and above the body is in the error stream, which is null when the
            // server sent none; getInputStream would throw for these statuses.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            // Only a status below 400 counts as Success. The body is kept either way, so a failing
            // reply's JSON message still reaches getMessage and showErrorMessage.
            Response response = (status < 400 ? ResultCode.Success : ResultCode.Unknown).toResponse();
            response.setContent(text.toString("UTF-8"));
            return response;
        } catch (IOException e) {
            MallcommApplication.logException(e);
            return ResultCode.Unknown.toResponse();
        }
    }

    /** Encodes name, value, name, value... as a form body. */
    static byte[] form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            // Stopping at i + 1 < length drops a trailing name with no value: form("a", "1", "b")
            // gives "a=1". Values are encoded with + for spaces and null becomes empty, so
            // form("email", "a b@x") gives "email=a+b%40x"; names go in exactly as given.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            MallcommApplication.logException(e);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The lambda captures the arguments, so the same body bytes are sent on every execution.
     */
    static AsyncResult request(String method, String path, byte[] body) {
        return new AsyncResult(() -> call(method, path, body, FORM));
    }

    public static class SettingsRequest {

        /** The named settings; the Response's data is their FeatureFlags. */
        public static AsyncResult fetch(String... names) {
            return new AsyncResult(() -> {
                // Names are joined with commas and not encoded: fetch("a", "b") asks for
                // "settings?names=a,b".
                Response response = call("GET", "settings?names=" + TextUtils.join(",", names), null, null);
                // Data is set only on success with a JSON object body; a missing "settings" object
                // still gives FeatureFlags, an empty one.
                if (response.isSuccessful() && response.getJson() != null) {
                    response.setData(new FeatureFlags(response.getJson().optJSONObject("settings")));
                }
                return response;
            });
        }
    }

    public static class SsoLoginRequest {

        /** Asks whether email signs in by SSO; the Response's data is an SsoUser. */
        public static AsyncResult create(String email) {
            return new AsyncResult(() -> {
                Response response = call("POST", "sso/check", form("email", email), FORM);
                // Data is set even when the call failed; SsoUser is built from the whole Response,
                // whatever its code.
                response.setData(new SsoUser(response));
                return response;
            });
        }
    }

    public static class ApiRequest {

        public static AsyncResult myProfile() {
            return request("GET", "my_profile", null);
        }

        public static AsyncResult buttons() {
            return request("GET", "buttons", null);
        }

        public static AsyncResult config() {
            return request("GET", "config", null);
        }

        public static AsyncResult login(String email, String password) {
            return request("POST", "login", form("email", email, "password", password));
        }

        public static AsyncResult tokenLogin(String token) {
            return request("POST", "sso/token", form("token", token));
        }

        /**
         * fields are name, value pairs in turn, encoded as form does.
         */
        public static AsyncResult updateProfile(String... fields) {
            return request("POST", "profile", form(fields));
        }

        public static AsyncResult changePassword(String oldPassword, String newPassword) {
            return request("POST", "password", form("old", oldPassword, "new", newPassword));
        }

        public static AsyncResult uploadAvatar(byte[] image) {
            // The image bytes go as they are with type image/png, not form encoded.
            return new AsyncResult(() -> call("POST", "avatar", image, "image/png"));
        }

        public static AsyncResult removeAvatar() {
            return request("DELETE", "avatar", null);
        }

        public static AsyncResult centres(String query) {
            // Uri.encode percent-encodes the query, so a query such as "a&b" stays one value of q.
            return request("GET", "centres?q=" + Uri.encode(query), null);
        }

        public static AsyncResult registerAtCentre(int centreId) {
            return request("POST", "centres/register", form("id", String.valueOf(centreId)));
        }

        /** Posts content, already form-encoded, to url. */
        public static AsyncResult postForm(String url, String content) {
            // content is sent unchanged with the form content type; url may be a server path or a
            // full http url, as call decides.
            return request("POST", url, content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
