/*
 * Signs the user in from an email and password form. The email first goes to SsoManager.authorize.
 * An SSO answer hands the email to SSOProcessActivity, which later calls onToken with a token for
 * tokenLogin; any other answer makes a password login. Both ways end in signedIn, which keeps the
 * user in AppConfig and the session ids in preferences, then asks MainActivity for the home
 * screen. Failures show in the error text.
 */
package com.fenvaza.mallcomm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.models.UserProfile;
import com.fenvaza.mallcomm.api.result.Response;
import com.fenvaza.mallcomm.sso.SSOProcessActivity;
import com.fenvaza.mallcomm.sso.SsoCallback;
import com.fenvaza.mallcomm.sso.SsoManager;
import com.fenvaza.mallcomm.sso.SsoUser;
import com.fenvaza.mallcomm.urconnect.R;

import org.json.JSONObject;

/** Email and password; an email of an SSO domain signs in through SSO instead. */
public class SignInFragment extends BaseFragment implements SsoCallback {

    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        emailField = view.findViewById(R.id.signInEmail);
        passwordField = view.findViewById(R.id.signInPassword);
        errorView = view.findViewById(R.id.signInError);
        view.findViewById(R.id.signInButton).setOnClickListener(v -> signIn());
        return view;
    }

    @Override
    public String getTitle() {
        return MallcommApplication.getStringResource(R.string.sign_in);
    }

    private void signIn() {
        // The email is trimmed, but the password is kept exactly as typed, spaces included.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty()) {
            onError(getString(R.string.error_email_required));
            return;
        }
        // Clears an earlier error before the new attempt.
        errorView.setText(null);
        SsoManager.getInstance().authorize(email).execute(response -> {
            if (SsoUser.isSsoResponse(response)) {
                SSOProcessActivity.start(requireActivity(), email, this);
            } else {
                ApiClient.ApiRequest.login(email, password).execute(answer -> signedIn(answer, password));
            }
        });
    }

    /** Keeps the user and the ids of the server's sign-in answer, and shows the mall's buttons. */
    private void signedIn(Response response, String password) {
        JSONObject json = response.getJson();
        // A success without a user object also counts as a failure, with the response's message as
        // the error.
        if (!response.isSuccessful() || json == null || !json.has("user")) {
            onError(response.getMessage());
            return;
        }
        UserProfile user = UserProfile.fromJson(json.optJSONObject("user"));
        // Null for SSO users, since onToken passes no password.
        user.password = password;
        // optString and optInt give an empty string or 0 when the answer lacks a key, so a missing
        // id is stored as 0 rather than failing.
        MallcommApplication.getInstance().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putString("session", json.optString("session"))
                .putInt("localid", json.optInt("localid"))
                .putInt("roleid", json.optInt("roleid"))
                .putInt("profileid", json.optInt("profileid"))
                .apply();
        AppConfig.getInstance().user = user;
        onSuccess();
    }

    @Override
    public void onSuccess() {
        // Does nothing until signedIn has set the user, or when no MainActivity is running.
        if (AppConfig.getInstance().user != null && MainActivity.getInstance() != null) {
            MainActivity.getInstance().showHome();
        }
    }

    @Override
    public void onToken(String token) {
        ApiClient.ApiRequest.tokenLogin(token).execute(response -> signedIn(response, null));
    }

    @Override
    public void onError(String error) {
        if (errorView != null) {
            // A null error, such as from a failed step that carried no message, falls back to the
            // generic SSO error text.
            errorView.setText(error != null ? error : MallcommApplication.getStringResource(R.string.sso_error));
        }
    }
}
