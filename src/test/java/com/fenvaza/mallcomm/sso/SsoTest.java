/*
 * Checks how the app decides who signs in through single sign-on. It covers the email patterns and
 * blocks taken from server settings, the pattern matcher on its own, and the provisioning flags.
 * It also covers the sign-in screen for SSO sign-in, callback errors and plain password failures.
 * Activities are driven with Robolectric, and the waitFor, signIn, submitSignIn and startSso
 * helpers come from AppTest.
 */
package com.fenvaza.mallcomm.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.api.model.settings.FeatureFlags;
import com.fenvaza.mallcomm.urconnect.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SsoTest extends AppTest {

    @Test
    public void settingsFromTheServerDecideWhoUsesSso() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SsoManager sso = SsoManager.getInstance();
        // Settings arrive after setup returns, so the test waits until a pattern from them matches
        // before it checks the rest.
        waitFor(() -> sso.isSsoEmail("kim@sso.mall.test"));
        assertTrue(sso.isSsoEmail("boss@corp.test"));
        assertFalse(sso.isSsoEmail("ann@mall.test"));
        assertTrue(sso.isProfileEditBlocked());
        assertFalse(sso.isRegistrationBlocked());
    }

    @Test
    public void matcherTakesExactSuffixAndHashPatterns() {
        SsoDomainMatcher matcher = new SsoDomainMatcher(Arrays.asList("boss@corp.test", "*@sso.test", "*@store#.test"));
        assertTrue(matcher.matches("boss@corp.test"));
        // An exact entry matches only that whole address, not a longer one that ends in it.
        assertFalse(matcher.matches("big.boss@corp.test"));
        assertTrue(matcher.matches("kim@sso.test"));
        // Here # stands for a single digit, so store7 matches while store12 does not.
        assertTrue(matcher.matches("lee@store7.test"));
        assertFalse(matcher.matches("lee@store12.test"));
        assertFalse(matcher.matches("kim@other.test"));
    }

    @Test
    public void provisioningFlagsLiftTheBlocks() throws Exception {
        // Each sso_provisioning entry turns on only its own capability, and the other one stays
        // disabled.
        SsoConfig config = new SsoConfig(new FeatureFlags(new JSONObject("{\"sso_provisioning\": [\"app_profile_edit\"]}")));
        assertTrue(config.isProfileEditEnabled());
        assertFalse(config.isRegistrationEnabled());
        config = new SsoConfig(new FeatureFlags(new JSONObject("{\"sso_provisioning\": [\"app_registration\"]}")));
        assertFalse(config.isProfileEditEnabled());
        assertTrue(config.isRegistrationEnabled());
    }

    @Test
    public void ssoEmailSignsInWithTheTokenOfTheSignInPage() throws Exception {
        MainActivity activity = signIn("sam@sso.mall.test", null);
        assertEquals("Sam", AppConfig.getInstance().user.firstName);
        SharedPreferences preferences = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        // A default of 0 means a missing key fails these checks rather than passing them.
        assertEquals(4, preferences.getInt("localid", 0));
        assertEquals(12, preferences.getInt("profileid", 0));
        assertTrue(SsoManager.getInstance().isCurrentUserSso());
    }

    @Test
    public void callbackErrorsShowOnTheSignInScreen() {
        MainActivity activity = submitSignIn("sam@sso.mall.test", null);
        startSso();
        TextView error = activity.findViewById(R.id.signInError);
        // The callback activity writes to the sign-in screen's error view, and the %20 escapes in
        // the error parameter show as spaces.
        Robolectric.buildActivity(SSOCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mallcomm://sso?error=No%20account%20here"))).setup();
        assertEquals("No account here", error.getText().toString());
        // A callback with neither a token nor an error gets the generic message.
        Robolectric.buildActivity(SSOCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mallcomm://sso"))).setup();
        assertEquals("Single sign-on did not complete", error.getText().toString());
        assertNull(AppConfig.getInstance().user);
    }

    @Test
    public void emptyEmailOrWrongPasswordSignsNobodyIn() {
        MainActivity activity = submitSignIn("", "Secret123");
        TextView error = activity.findViewById(R.id.signInError);
        // This is checked without waiting, so the empty-email message must be set during
        // submission, before any network reply. The wrong-password case below needs waitFor.
        assertEquals("Enter your email address", error.getText().toString());
        activity = submitSignIn("ann@mall.test", "Wrong123");
        TextView wrong = activity.findViewById(R.id.signInError);
        waitFor(() -> wrong.getText().length() > 0);
        assertEquals("Wrong email or password", wrong.getText().toString());
        assertNull(AppConfig.getInstance().user);
    }
}
