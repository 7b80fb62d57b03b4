/*
 * Base class of the app's Robolectric tests. Each test runs against a fresh MallStub server, and
 * the helpers drive MainActivity as a user would. Server answers arrive on other threads, so tests
 * poll with waitFor while idling the main looper. signIn combines the helpers: it submits the
 * sign-in form, follows the SSO custom tab when no password is given, and returns once the home
 * list shows the mall's four buttons.
 */
package com.fenvaza.mallcomm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.fragments.HomeFragment;
import com.fenvaza.mallcomm.sso.SSOCallbackActivity;
import com.fenvaza.mallcomm.sso.SSOProcessActivity;
import com.fenvaza.mallcomm.sso.SsoManager;
import com.fenvaza.mallcomm.urconnect.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MallStub;

/** Runs the app under Robolectric against the stand-in server of stubs/, on the port the app's setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MallStub stub;

    @Before
    public void startStub() throws Exception {
        // A new stub for each test, stopped in stopStub, so tests share no server state.
        stub = MallStub.start(8765);
        // AppConfig is a singleton that outlives each test, so a user left by an earlier test is
        // cleared.
        AppConfig.getInstance().user = null;
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper until condition holds: the server answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 10 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, so answers handed back there take effect.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the row at position, as a user would. */
    protected static void click(ListView list, int position) {
        // Builds the row's view from the adapter and passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Starts MainActivity and submits its sign-in screen. */
    protected static MainActivity submitSignIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until SsoManager recognises an address of the sso.mall.test domain, so the form is
        // submitted only once the SSO domains are known.
        waitFor(() -> SsoManager.getInstance().isSsoEmail("x@sso.mall.test"));
        View root = activity.findViewById(R.id.content);
        type(root, R.id.signInEmail, email);
        type(root, R.id.signInPassword, password);
        root.findViewById(R.id.signInButton).performClick();
        return activity;
    }

    /** Signs in by password, or (password null) by SSO through the custom tab, and waits for the mall's buttons. */
    protected static MainActivity signIn(String email, String password) throws Exception {
        MainActivity activity = submitSignIn(email, password);
        if (password == null) {
            ActivityController<SSOProcessActivity> sso = startSso();
            // SSOProcessActivity starts a browser intent. The test fetches that url itself and
            // takes the callback link from the answer.
            Uri callback = followCustomTab(nextStartedActivity());
            Robolectric.buildActivity(SSOCallbackActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup();
            // Returns SSOProcessActivity to the foreground, as happens after the browser closes,
            // so it can take up the callback.
            sso.pause().resume();
        }
        // Four rows is the stub's button count.
        waitFor(() -> home(activity) != null && home(activity).getCount() == 4);
        return activity;
    }

    protected static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The mall's buttons, once MainActivity shows them. */
    protected static ListView home(MainActivity activity) {
        // Returns null while another screen is shown, which the waitFor conditions rely on.
        return screen(activity) instanceof HomeFragment ? (ListView) screen(activity).getView() : null;
    }

    /** Waits for the sign-in screen to start SSOProcessActivity, and runs it. */
    protected static ActivityController<SSOProcessActivity> startSso() {
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(SSOProcessActivity.class.getName());
        });
        // Consumes the intent that was only peeked at while waiting.
        return Robolectric.buildActivity(SSOProcessActivity.class, nextStartedActivity()).setup();
    }

    /** Does what the browser does with the custom tab's url: asks the sign-in page, and gives the link it redirects to. */
    protected static Uri followCustomTab(Intent customTab) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(customTab.getDataString()).openConnection();
        // Redirects must not be followed, because the test needs the Location header itself.
        connection.setInstanceFollowRedirects(false);
        assertTrue(connection.getResponseCode() == 302);
        return Uri.parse(connection.getHeaderField("Location"));
    }
}
