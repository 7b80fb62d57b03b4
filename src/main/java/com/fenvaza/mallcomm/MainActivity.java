/*
 * onCreate starts the SSO, feature-flag and remote-config loads, then puts sign-in or home into
 * R.id.content according to AppConfig's user. showFragment stacks screens, while showHome and
 * replaceContent swap the content without a back-stack entry. A back-stack listener keeps the
 * title and the screen log in step with the top fragment, and the static instance lets helpers
 * such as ButtonActionHandler reach this activity.
 */
package com.fenvaza.mallcomm;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.Helpers.AppLog;
import com.fenvaza.mallcomm.Helpers.FeatureFlags;
import com.fenvaza.mallcomm.Helpers.RemoteConfig;
import com.fenvaza.mallcomm.fragments.BaseFragment;
import com.fenvaza.mallcomm.fragments.HomeFragment;
import com.fenvaza.mallcomm.fragments.SignInFragment;
import com.fenvaza.mallcomm.sso.SsoManager;
import com.fenvaza.mallcomm.urconnect.R;

/** The launcher: the sign-in screen, then the mall's buttons, and the screens they open on a back stack. */
public class MainActivity extends BaseActivity {

    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    /** The BaseActivity in front. */
    public static BaseActivity getCurrentActivity() {
        // current is only set on resume, so before any activity has resumed this falls back to the
        // MainActivity instance, which may itself be null.
        return current != null ? current : instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        getSupportFragmentManager().addOnBackStackChangedListener(this::showTitle);

        // what the other screens read
        SsoManager.loadConfig().execute(response -> { });
        // FeatureFlags and RemoteConfig store their results in their singletons; the callbacks
        // here do nothing.
        FeatureFlags.load().execute(response -> { });
        RemoteConfig.load().execute(response -> { });

        // On re-creation the fragment manager restores the previous screen, so a new one here
        // would replace it.
        if (savedInstanceState == null) {
            if (AppConfig.getInstance().user == null) {
                replaceContent(new SignInFragment());
            } else {
                showHome();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The mall's buttons, for a signed-in user. */
    public void showHome() {
        if (!(getCurrentFragment() instanceof HomeFragment)) {
            // Empties the whole back stack first, so back from home leaves the app rather than
            // returning to an old screen.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceContent(new HomeFragment());
        }
    }

    /** Opens a screen on the back stack. */
    public void showFragment(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
        // Runs the commit now, so getCurrentFragment returns the new screen as soon as this
        // returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void replaceContent(BaseFragment fragment) {
        // commitNow cannot be combined with addToBackStack, and no back-stack change fires, so the
        // title is set directly.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitNow();
        showTitle();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void showTitle() {
        if (getCurrentFragment() instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) getCurrentFragment();
            AppLog.log("Screen", fragment.getScreenName());
            setTitle(fragment.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
