/*
 * Tests the My Profile screen against MallStub. It covers the user's details and the server's
 * profile buttons, what an SSO user may not edit, saving changes, the password dialog's rules,
 * picking and removing an avatar, and registering at another centre. Each test opens the screen
 * through openProfile, which signs in once and can reopen the screen on the same activity. Server
 * effects are checked on the stub's own maps of avatars and registrations, and local effects on
 * AppConfig's user.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.SearchCentreActivity;
import com.fenvaza.mallcomm.urconnect.R;
import com.hbb20.CountryCodePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics let the avatar's bitmaps be decoded and measured.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    private MainActivity activity;

    /** Signs in and opens "My Profile" from the mall's buttons, once the server's buttons are drawn. */
    private View openProfile(String email, String password) throws Exception {
        // A second call keeps the signed-in activity and only taps the button again.
        activity = activity != null ? activity : signIn(email, password);
        click(home(activity), 1);
        LinearLayout buttons = activity.findViewById(R.id.profile_layout_container);
        // The two server buttons are added once their load answers, so their count shows that the
        // screen is ready.
        waitFor(() -> buttons.getChildCount() == 2);
        return screen(activity).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTheUserAndEachServerButton() throws Exception {
        View root = openProfile("ann@mall.test", "Secret123");
        assertEquals("Ann", text(root, R.id.nameEditText));
        assertEquals("ann@mall.test", text(root, R.id.emailEditText));
        // The phone is read through the picker, which joins the country code and the number.
        assertEquals("+44 1234 567890", ((CountryCodePicker) root.findViewById(R.id.ccp2)).getFormattedFullNumber());
        assertEquals(View.VISIBLE, root.findViewById(R.id.security_profile_layout).getVisibility());
        assertEquals("Security profile", text(root, R.id.securityProfileTitle));

        LinearLayout buttons = root.findViewById(R.id.profile_layout_container);
        Button privacy = buttons.getChildAt(0).findViewById(R.id.profileButton);
        Button delete = buttons.getChildAt(1).findViewById(R.id.profileButton);
        assertEquals("Privacy Policy", privacy.getText().toString());
        assertEquals("Delete My Profile", delete.getText().toString());
        // Each button opens its own url in a browser intent, whatever order they are tapped in.
        delete.performClick();
        assertEquals("http://127.0.0.1:8765/delete-me", nextStartedActivity().getDataString());
        privacy.performClick();
        assertEquals("http://127.0.0.1:8765/privacy", nextStartedActivity().getDataString());

        // a password user: none of the SSO rules
        assertEquals(View.VISIBLE, root.findViewById(R.id.passwordButton).getVisibility());
        assertTrue(root.findViewById(R.id.nameEditText).isEnabled());
        assertEquals("", text(root, R.id.sso_error_view));
    }

    @Test
    public void ssoUserKeepsTheProfileTheOrganisationManages() throws Exception {
        // A null password signs in through SSO.
        View root = openProfile("sam@sso.mall.test", null);
        // For an SSO user the password button is gone and the name and phone fields are locked.
        assertEquals(View.GONE, root.findViewById(R.id.passwordButton).getVisibility());
        assertFalse(root.findViewById(R.id.nameEditText).isEnabled());
        assertFalse(root.findViewById(R.id.ccp2).isEnabled());
        assertTrue(text(root, R.id.sso_error_view).startsWith("Your organisation manages your profile"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.registerForAnotherStore).getVisibility());
    }

    @Test
    public void saveSendsWhatChangedAndShowsARefusal() throws Exception {
        openProfile("ann@mall.test", "Secret123");
        // Saving with nothing changed returns home at once, before any wait. The wait that follows
        // is for its buttons to load again.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertNotNull("nothing changed: closed at once", home(activity));
        waitFor(() -> home(activity).getCount() == 4);

        // Reopens the profile on the same activity.
        View root = openProfile("ann@mall.test", "Secret123");
        type(root, R.id.emailEditText, "not-an-email");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The refusal shows as a dialog's message, and the profile screen stays open.
        assertEquals("Not a valid email address", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        type(root, R.id.emailEditText, "ann@mall.test");
        type(root, R.id.nameEditText, "Annie");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // A valid save returns home, and ProfileUpdater has copied the new first name onto
        // AppConfig's user.
        waitFor(() -> home(activity) != null);
        assertEquals("Annie", AppConfig.getInstance().user.firstName);
    }

    @Test
    public void passwordDialogChecksEachRuleThenTheServer() throws Exception {
        View root = openProfile("ann@mall.test", "Secret123");
        root.findViewById(R.id.passwordButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each call fills all three fields and checks one rule, in the order the dialog tests
        // them: the old password, then length and content, then the retyped match.
        assertPasswordError(dialog, "Wrong123", "Better123", "Better123", R.id.edit_old, "This is not your current password");
        assertPasswordError(dialog, "Secret123", "short", "short", R.id.edit_new, "Use at least 8 characters, with a letter and a digit");
        assertPasswordError(dialog, "Secret123", "Better123", "Better124", R.id.edit_retype, "The passwords do not match");
        // With everything valid, no field shows an error and the request goes to the server.
        assertPasswordError(dialog, "Secret123", "Better123", "Better123", R.id.edit_retype, null);
        // Success replaces the dialog with a new one holding the message.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("Your password has been changed", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // ProfileUpdater.changePassword stored the new password on the user.
        assertEquals("Better123", AppConfig.getInstance().user.password);
    }

    private static void assertPasswordError(Dialog dialog, String old, String fresh, String retype, int field, String error) {
        type(dialog.getWindow().getDecorView(), R.id.edit_old, old);
        type(dialog.getWindow().getDecorView(), R.id.edit_new, fresh);
        type(dialog.getWindow().getDecorView(), R.id.edit_retype, retype);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The error is read from the named field, and null means the field shows none.
        CharSequence shown = ((EditText) dialog.findViewById(field)).getError();
        assertEquals(error, shown == null ? null : shown.toString());
    }

    @Test
    public void avatarIsPickedUploadedShownAndRemoved() throws Exception {
        View root = openProfile("ann@mall.test", "Secret123");
        root.findViewById(R.id.profile_image).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Without an avatar, the dialog offers no removal.
        assertEquals(View.GONE, dialog.findViewById(R.id.removeImageTextView).getVisibility());
        dialog.findViewById(R.id.chooseTextView).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File picture = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 800 by 400 picture, wider than the 512 pixels the server receives.
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the picked file back as the picker's result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Both the stub's stored avatar and the local avatar file must exist.
        waitFor(() -> stub.avatars.containsKey("ann@mall.test") && AppConfig.getInstance().getAvatarFile() != null);
        Bitmap uploaded = BitmapFactory.decodeByteArray(stub.avatars.get("ann@mall.test"), 0, stub.avatars.get("ann@mall.test").length);
        assertEquals(512, uploaded.getWidth());
        android.widget.ImageView avatar = root.findViewById(R.id.profile_image);
        // The view shows the uploaded, scaled picture once the upload refreshes it.
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 512);

        root.findViewById(R.id.profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.removeImageTextView).performClick();
        // The local file goes at once, and the server's copy goes when the request answers.
        assertNull(AppConfig.getInstance().getAvatarFile());
        waitFor(() -> stub.avatars.isEmpty());
    }

    @Test
    public void anotherStoreIsFoundAndRegisteredAt() throws Exception {
        View root = openProfile("ann@mall.test", "Secret123");
        root.findViewById(R.id.registerForAnotherStore).performClick();
        SearchCentreActivity search = Robolectric.buildActivity(SearchCentreActivity.class, nextStartedActivity()).setup().get();
        ListView centres = search.findViewById(R.id.centreList);
        // The stub knows three centres, and searching for river leaves two.
        waitFor(() -> centres.getCount() == 3);
        type(search.findViewById(android.R.id.content), R.id.centreSearch, "river");
        waitFor(() -> centres.getCount() == 2);
        click(centres, 1);
        // Tapping a centre registers there and closes the search.
        waitFor(search::isFinishing);
        // The stub recorded exactly one registration, 3, for the user.
        assertEquals(Collections.singletonList(3), stub.registrations.get("ann@mall.test"));
    }
}
