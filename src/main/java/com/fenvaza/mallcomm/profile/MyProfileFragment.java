/*
 * Shows and edits the signed-in user's profile: name, email, phone, an optional security phone,
 * the avatar, and a password-change dialog. onCreateView finds the views, applies SSO limits, then
 * asks the API for per-screen options, texts and extra buttons and finishes the layout in that
 * callback. onResume fills the fields from the cached user in AppConfig and refreshes the avatar.
 * Saving compares each enabled field with the cached user, collects the differences in
 * pendingChanges and sends them through ProfileUpdater. Avatar changes go through the current
 * MainActivity's image pickers and AvatarUploader.
 */
package com.fenvaza.mallcomm.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.hbb20.CountryCodePicker;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.ActionCallback;
import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.Helpers.AppConstants;
import com.fenvaza.mallcomm.Helpers.AppLog;
import com.fenvaza.mallcomm.Helpers.BundleUtils;
import com.fenvaza.mallcomm.Helpers.ButtonActionHandler;
import com.fenvaza.mallcomm.Helpers.DeviceUtils;
import com.fenvaza.mallcomm.Helpers.DimensionUtils;
import com.fenvaza.mallcomm.Helpers.FeatureFlags;
import com.fenvaza.mallcomm.Helpers.ImagePicker;
import com.fenvaza.mallcomm.Helpers.PasswordValidator;
import com.fenvaza.mallcomm.Helpers.RemoteConfig;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.SearchCentreActivity;
import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.api.models.UserProfile;
import com.fenvaza.mallcomm.api.models.screens.ProfileScreen;
import com.fenvaza.mallcomm.fragments.BaseFragment;
import com.fenvaza.mallcomm.sso.SsoManager;
import com.fenvaza.mallcomm.tasks.avatar.AvatarUploader;
import com.fenvaza.mallcomm.tasks.profile.ProfileUpdater;
import com.fenvaza.mallcomm.tasks.profile.ProfileUpdater.ProfileUpdateField;
import com.fenvaza.mallcomm.urconnect.R;
import com.fenvaza.mallcomm.views.AvatarView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreateView sets userManager and the view fields before onResume reads
 * them, and the API callback fills the security section and buttons later.
 */
public class MyProfileFragment extends BaseFragment {

    /**
     * Stays false until the myProfile response sets it, and bindSecurityProfile reads it only
     * after that point.
     */
    private Boolean showSecurityFields = false;

    /**
     * Assigned in onCreateView; every populate method and saveProfile reads its user field without
     * a null check.
     */
    private AppConfig userManager;

    /**
     * Taken from the response's "lang" object just before bindSecurityProfile puts it on screen.
     */
    private String securityProfileTitle;

    private String securityProfileDetails;

    private EditText phoneField;

    private EditText firstNameField;

    private EditText surnameField;

    /**
     * Assigned only when the security section is shown; otherwise it stays null.
     */
    private EditText securityPhoneField;

    private EditText emailField;

    private TextView ssoErrorView;

    private Button passwordButton;

    private Button registerButton;

    private View phoneUnderline;

    /**
     * Looked up inside the API callback, where the server-defined buttons are appended to it.
     */
    LinearLayout profileContainer;

    CountryCodePicker phoneCountryPicker;

    /**
     * Stays null unless bindSecurityProfile runs with security fields on; populateSecurityPhone
     * and addPhoneChange both skip a null picker, so no SECURITYPHONE change is ever sent then.
     */
    CountryCodePicker securityPhonePicker;

    /**
     * Rebuilt on every save and handed to ProfileUpdater as the list of edits.
     */
    private ArrayList<ProfileChange> pendingChanges = new ArrayList<>();

    /**
     * Set in onCreateView; resetAvatar and refreshAvatarImage assume it is already assigned.
     */
    private AvatarView avatarView;

    /**
     * Checks the typed old password against the password cached on the user by exact,
     * case-sensitive equality. A null user or null input gives false, and any exception is printed
     * and also gives false, so the dialog treats it as a wrong password.
     */
    private boolean isCurrentPassword(String password) {

        try {
            final UserProfile user = this.userManager.user;
            return user != null && password != null && password.equals(user.password);
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a rounded, outlined shape with radius and stroke given in dp and converted to pixels.
     * The stroke width is rounded to the nearest pixel by adding 0.5 and truncating, e.g. 2.625 px
     * becomes 3; the radius stays a float. Every caller here passes 25 dp and 1 dp.
     */
    public static Drawable createRoundedBackground(float radius, int fillColor, int outlineColor, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setCornerRadius(DimensionUtils.dpToPx(radius, MallcommApplication.getAppContext()));
        drawable.setColor(fillColor);
        drawable.setStroke((int) (DimensionUtils.dpToPx(strokeWidth, MallcommApplication.getAppContext()) + 0.5f), outlineColor);

        return drawable;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rewrites every field from the cached user each time the fragment resumes, so text typed
        // but not saved before leaving is replaced.
        this.populateFields();
        this.refreshAvatarImage();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the Save item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The Save item always sits in the action bar; its id is matched in onOptionsItemSelected.
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Returning true consumes the event so the activity does not handle Save as well.
            this.saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return ProfileScreen.MY_PROFILE.getValue();
    }

    /**
     * Builds the change-password dialog, checks the three fields in order, and sends the change
     * only when all checks pass. It does nothing when the fragment is not attached to a
     * BaseActivity.
     */
    public void showChangePasswordDialog() {
        BaseActivity context = this.getBaseActivity();
        if (context != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.pref_title_password);

            // Inflated with no parent because the dialog supplies its own container through
            // setView.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.password_change, null);
            builder.setView(view);

            // replaced once shown, so that a failed check keeps the dialog open
            builder.setPositiveButton(R.string.regUpdate1, (dialog, which) -> {
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.cancel();
                dialog.dismiss();
            });
            final AlertDialog alertDialog = builder.create();

            // The dialog must be shown before getButton, since AlertDialog creates its buttons
            // only when shown.
            alertDialog.show();

            // Checks stop at the first failure, which sets an error on that field, focuses it and
            // returns, keeping the dialog open. For example, a correct old password with a new one
            // that fails complexity shows only the new-field error, and the retype field is not
            // checked yet.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(b -> {
                EditText oldField = view.findViewById(R.id.edit_old);
                EditText newField = view.findViewById(R.id.edit_new);
                EditText retypeField = view.findViewById(R.id.edit_retype);

                String oldPWString = oldField.getText().toString();
                String newPWString = newField.getText().toString();
                String retypeString = retypeField.getText().toString();

                // check old password
                if (!this.isCurrentPassword(oldPWString)){
                    oldField.setError(getString(R.string.error_incorrect_password));
                    oldField.requestFocus();
                    return;
                } else {
                    // Clears an error left by an earlier attempt once this field passes.
                    oldField.setError(null);
                }

                // check complexity of new password
                if (!PasswordValidator.isValid(newPWString)) {
                    newField.setError(getString(R.string.password_complexity));
                    newField.requestFocus();
                    return;
                } else {
                    newField.setError(null);
                }

                // check new passwords match
                if (!newPWString.equals(retypeString)){
                    retypeField.setError(getString(R.string.password_does_not_match));
                    retypeField.requestFocus();
                    return;
                } else {
                    retypeField.setError(null);
                }

                try {
                    // The request is asynchronous: success opens the result dialog, and failure
                    // shows the server error with the generic failure text as fallback.
                    ProfileUpdater.changePassword(context, oldPWString, newPWString, aResponse -> {
                        if (aResponse.isSuccessful()) {
                            this.showPasswordChangeResult(true);
                        } else {
                            aResponse.showErrorMessage(context, getString(R.string.password_changed_failure));
                        }
                    });
                } catch (Exception e) {
                    // An exception thrown while starting the request is only logged, and the
                    // dialog still closes below.
                    MallcommApplication.logException(e);
                }

                // The dialog closes as soon as the request is sent; the outcome appears later as a
                // separate message.
                alertDialog.cancel();
                alertDialog.dismiss();
            });
        }
    }

    public void resetAvatar() {
        this.avatarView.reset();
    }

    /* Shows success or failure message to users after a password change attempt */
    public void showPasswordChangeResult(boolean result) {
        // Within this file it is only called with true; failures are reported through the
        // response's own error message.
        BaseActivity context = this.getBaseActivity();
        if (context != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(result ? R.string.password_changed_success : R.string.password_changed_failure);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.cancel();
                dialog.dismiss();
            });
            final AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Called from the API callback once showSecurityFields and the lang texts are known. When the
     * flag is false it changes nothing, so the layout's default visibility stays and
     * securityPhonePicker remains null.
     */
    public void bindSecurityProfile(View view) {

        if (this.showSecurityFields) {

            view.findViewById(R.id.security_profile_layout).setVisibility(View.VISIBLE);

            TextView securityProfileTitleView = view.findViewById(R.id.securityProfileTitle);
            TextView securityProfileTextView = view.findViewById(R.id.securityProfileText);

            securityProfileTitleView.setText(this.securityProfileTitle);
            securityProfileTextView.setText(this.securityProfileDetails);

            this.securityPhoneField = view.findViewById(R.id.securityPhoneEditText);

            this.securityPhoneField.setHintTextColor(MallcommApplication.getColourResource(R.color.colorGrey));

            this.securityPhonePicker = view.findViewById(R.id.ccp3);
            // Linking the field first lets the picker's number, formatting and validity follow
            // what is typed, and lets populateSecurityPhone's setFullNumber fill the field.
            this.securityPhonePicker.registerCarrierNumberEditText(this.securityPhoneField);
            this.populateSecurityPhone();

            // Puts a tick or a cross at the end of the field, sized to one text line, as the
            // number becomes valid or invalid. Bounds must be set because setCompoundDrawables
            // draws at the drawable's own bounds. Below API 17 no indicator is shown.
            this.securityPhonePicker.setPhoneNumberValidityChangeListener(isValid -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isValid) {
                        Drawable tickDrawbleColored = getResources().getDrawable(R.drawable.tickv2);
                        int indicatorSize = this.securityPhoneField.getLineHeight();
                        tickDrawbleColored.setBounds(0, 0, indicatorSize, indicatorSize);
                        this.securityPhoneField.setCompoundDrawables(null, null, tickDrawbleColored, null);
                    } else {
                        Drawable crossDrawableColored = getResources().getDrawable(R.drawable.crossv2);
                        int indicatorSize = this.securityPhoneField.getLineHeight();
                        crossDrawableColored.setBounds(0, 0, indicatorSize, indicatorSize);
                        this.securityPhoneField.setCompoundDrawables(null, null, crossDrawableColored, null);
                    }
                }
            });
        }
    }

    @Override
    public String getTitle() {
        return MallcommApplication.getStringResource(R.string.fragment_title_my_profile);
    }

    @Override
    public boolean isSearchEnabled() {
        return false;
    }
    @Override
    public boolean isRefreshEnabled() {
        return false;
    }
    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void populateFields() {
        this.populateFirstName();
        this.populateSurname();
        this.populatePhone();
        this.populateEmail();
        this.populateSecurityPhone();
    }

    /**
     * Collects changed, enabled fields into pendingChanges. If there are any, it sends them and
     * goes back only when the update succeeds, otherwise it shows the error and stays. With no
     * changes it goes straight back without a request.
     */
    public void saveProfile() {
        // Cleared first so edits from an earlier failed save are not sent twice.
        pendingChanges.clear();

        this.addTextChange(this.firstNameField, this.userManager.user.firstName, ProfileUpdateField.FIRSTNAME);
        this.addTextChange(this.surnameField, this.userManager.user.lastName, ProfileUpdateField.LASTNAME);
        this.addTextChange(this.emailField, this.userManager.user.email, ProfileUpdateField.EMAIL);

        this.addPhoneChange(this.phoneCountryPicker, this.userManager.user.phone, ProfileUpdateField.PHONE);
        this.addPhoneChange(this.securityPhonePicker, this.userManager.user.securityPhone, ProfileUpdateField.SECURITYPHONE);

        // For example, editing only the surname yields one LASTNAME change holding the old and new
        // text.
        if (pendingChanges.size() > 0) {
            BaseActivity activity = this.getBaseActivity();
            if (activity != null) {
                ProfileUpdater.updateProfile(activity, pendingChanges, response -> {
                    if (response.isSuccessful()) {
                        activity.onBackPressed();
                    } else {
                        response.showError(activity);
                    }
                });
            }
        } else {
            ComponentActivity activity = this.getBaseActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Skips a null field or one disabled by SSO limits, and compares the text exactly, so added
     * spaces count as a change.
     */
    public void addTextChange(EditText field, String oldValue, ProfileUpdateField fieldType) {
        if (field!=null && field.isEnabled() && !field.getText().toString().equals(oldValue)) {
            this.pendingChanges.add(new ProfileChange(oldValue, field.getText().toString(), fieldType));
        }
    }

    /**
     * Reads the picker's formatted full number and treats a missing number as empty, as it does a
     * null stored value, so an untouched empty phone records nothing. The change keeps the
     * original oldValue, which may be null.
     */
    public void addPhoneChange(CountryCodePicker phoneCtrl, String oldValue, ProfileUpdateField fieldType) {
        if (phoneCtrl!=null && phoneCtrl.isEnabled()) {
            String newValue = phoneCtrl.getFormattedFullNumber();

            // with no number typed, the picker gives its country code alone
            if (newValue == null || newValue.equals(phoneCtrl.getSelectedCountryCodeWithPlus())) {
                newValue = "";
            }

            if (!newValue.equals(oldValue == null ? "" : oldValue)) {
                this.pendingChanges.add(new ProfileChange(oldValue, newValue, fieldType));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attached by the fragment system, not here, which is why attachToRoot is false.
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        this.userManager = AppConfig.getInstance();

        this.firstNameField = view.findViewById(R.id.nameEditText);

        this.surnameField = view.findViewById(R.id.surnameEditText);

        this.phoneField = view.findViewById(R.id.phoneEditText);

        this.phoneField.setHintTextColor(MallcommApplication.getColourResource(R.color.colorGrey));

        this.phoneCountryPicker = view.findViewById(R.id.ccp2);
        // Links the typed digits to the picker so getFormattedFullNumber and the validity listener
        // see them.
        this.phoneCountryPicker.registerCarrierNumberEditText(this.phoneField);

        this.phoneUnderline = view.findViewById(R.id.phoneUnderline);

        this.emailField = view.findViewById(R.id.emailEditText);

        this.ssoErrorView = view.findViewById(R.id.sso_error_view);

        this.passwordButton = view.findViewById(R.id.passwordButton);
        this.passwordButton.setText(R.string.pref_title_password);

        this.registerButton = view.findViewById(R.id.registerForAnotherStore);
        this.registerButton.setText(R.string.pref_title_register_for_another_store);

        if (DeviceUtils.useFullWidthButtons()) {
            this.registerButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.passwordButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Must run after every view is found and before the listeners below, since those are
        // attached only to controls this leaves enabled.
        this.applySsoRestrictions();

        // A picker disabled by SSO limits gets no validity indicator.
        if (this.phoneCountryPicker.isEnabled()) {
            this.phoneCountryPicker.setPhoneNumberValidityChangeListener(isValid -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isValid) {
                        Drawable tickDrawbleColored = getResources().getDrawable(R.drawable.tickv2);
                        int indicatorSize = this.phoneField.getLineHeight();
                        tickDrawbleColored.setBounds(0, 0, indicatorSize, indicatorSize);
                        this.phoneField.setCompoundDrawables(null, null, tickDrawbleColored, null);
                    } else {
                        Drawable crossDrawableColored = getResources().getDrawable(R.drawable.crossv2);
                        int indicatorSize = this.phoneField.getLineHeight();
                        crossDrawableColored.setBounds(0, 0, indicatorSize, indicatorSize);
                        this.phoneField.setCompoundDrawables(null, null, crossDrawableColored, null);
                    }
                }
            });
        }

        if (this.passwordButton.isEnabled()) {
            this.passwordButton.setOnClickListener(v -> {
                this.showChangePasswordDialog();
            });
        }

        if (this.registerButton.isEnabled()) {
            this.registerButton.setOnClickListener(v -> {
                FragmentActivity context = this.getActivity();
                if (context != null) {
                    SearchCentreActivity.start(context);
                }
            });

            // The register button shows only when both store search and store registration flags
            // are on; it is checked only while enabled, since SSO blocking has already set it to
            // GONE.
            if (!FeatureFlags.getInstance().isStoreSearchEnabled() || !FeatureFlags.getInstance().isStoreRegistrationEnabled()) {
                this.registerButton.setVisibility(View.GONE);
            }
        }

        avatarView = view.findViewById(R.id.profile_image);

        avatarView.setOnClickListener(v -> {
            this.showAvatarDialog();
        });

        // Buttons are hidden but keep their space until the response has styled them; ones already
        // GONE stay GONE so SSO and flag hiding survive the reveal at the end of the callback.
        if (this.passwordButton.getVisibility() != View.GONE) {
            this.passwordButton.setVisibility(View.INVISIBLE);
        }
        if (this.registerButton.getVisibility() != View.GONE) {
            this.registerButton.setVisibility(View.INVISIBLE);
        }

        /*
         * read buttons from API
         */

        ApiClient.ApiRequest.myProfile().execute(response -> {

            // Used when a JSON object has no colour for a key: the first for backgrounds, the
            // second for outlines and text.
            int defaultColour1 = MallcommApplication.getColourResource(R.color.profileButtonBackgroundColour);
            int defaultColour2 = MallcommApplication.getColourResource(R.color.profileButtonForegroundColour);

            this.profileContainer = view.findViewById(R.id.profile_layout_container);

            if (response.isSuccessful() && response.getJson() != null) {

                if (response.getJson().has("options")) {

                    JSONObject options = BundleUtils.getObject(response.getJson(),"options");
                    if (options != null) {

                        this.showSecurityFields = BundleUtils.getBoolean(options, "show_security_fields");

                        JSONObject changeYourPassword = BundleUtils.getObject(options, "change_your_password");
                        // Only an enabled button is restyled, so one disabled by SSO limits keeps
                        // its default look.
                        if (changeYourPassword != null && this.passwordButton.isEnabled()) {

                            int backgroundColour = BundleUtils.getColour(changeYourPassword, "background_colour", defaultColour1);
                            int outlineColour = BundleUtils.getColour(changeYourPassword, "outline_colour", defaultColour2);
                            int textColour = BundleUtils.getColour(changeYourPassword, "text_colour", defaultColour2);

                            this.passwordButton.setBackgroundDrawable(createRoundedBackground(25, backgroundColour, outlineColour, 1));
                            this.passwordButton.setTextColor(textColour);
                        }

                        JSONObject registerForAnotherStore = BundleUtils.getObject(options, "register_for_another_store");
                        if (registerForAnotherStore != null && this.registerButton.isEnabled()) {

                            int backgroundColour = BundleUtils.getColour(registerForAnotherStore, "background_colour", defaultColour1);
                            int outlineColour = BundleUtils.getColour(registerForAnotherStore, "outline_colour", defaultColour2);
                            int textColour = BundleUtils.getColour(registerForAnotherStore, "text_colour", defaultColour2);

                            this.registerButton.setBackgroundDrawable(createRoundedBackground(25, backgroundColour, outlineColour, 1));
                            this.registerButton.setTextColor(textColour);
                        }
                    }
                }

                // Both texts must be stored before bindSecurityProfile, which reads them.
                JSONObject langBundle = BundleUtils.getObject(response.getJson(), "lang");
                if (langBundle != null) {
                    this.securityProfileTitle = BundleUtils.getString(langBundle, "security_profile_title");
                    this.securityProfileDetails = BundleUtils.getString(langBundle, "security_profile_details");
                }

                this.bindSecurityProfile(view);

                // Each object in "buttons" becomes one inflated button appended to
                // profileContainer in array order; non-object entries are skipped.
                final JSONArray buttons = BundleUtils.getArray(response.getJson(),"buttons");
                if (buttons!=null) {
                    for (int i = 0; i < buttons.length(); i++) {
                        JSONObject jsonObject = BundleUtils.getObjectAt(buttons, i);
                        if (jsonObject != null) {

                            String title = BundleUtils.getString(jsonObject, "label");
                            String url = BundleUtils.getString(jsonObject, "url");
                            String target = BundleUtils.getString(jsonObject, "action_type");

                            int backgroundColour = BundleUtils.getColour(jsonObject, "background_colour", defaultColour1);
                            int outlineColour = BundleUtils.getColour(jsonObject, "outline_colour", defaultColour2);
                            int textColour = BundleUtils.getColour(jsonObject, "text_colour", defaultColour2);

                            // An empty url for a DELETE_ME action is replaced by the remote
                            // "delete-my-profile" address; any other action type keeps the empty
                            // url.
                            if (url.isEmpty()) {
                                switch (target) {
                                    case "DELETE_ME":
                                        url = RemoteConfig.getInstance().getUrls().getUrl("delete-my-profile");
                                        break;
                                }
                            }

                            // Inflated without attaching so it gets the container's layout params,
                            // then added by hand.
                            LinearLayout buttonLayout = (LinearLayout) inflater.inflate(R.layout.button_my_profile, this.profileContainer, false);
                            this.profileContainer.addView(buttonLayout);
                            Button btnSegue = buttonLayout.findViewById(R.id.profileButton);

                            // Every server button is handled as a segue plugin with id -1 and is
                            // always enabled.
                            ButtonConfig config = new ButtonConfig();
                            config.title = title;
                            config.url = url;
                            config.type = AppConstants.segue_plugin.toString();
                            config.id = -1;
                            config.enabled = true;

                            if (DeviceUtils.useFullWidthButtons()) {
                                btnSegue.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            }

                            btnSegue.setText(config.title);
                            btnSegue.setTextColor(textColour);
                            btnSegue.setGravity(Gravity.CENTER);

                            btnSegue.setBackgroundDrawable(createRoundedBackground(25, backgroundColour, outlineColour, 1));

                            btnSegue.setOnClickListener(buttonView -> {
                                // config is a new object per loop pass, so each button keeps its
                                // own title and url.
                                ButtonActionHandler.handleAction(buttonView.getContext(), null, config, new ActionCallback());
                            });
                        }
                    }
                }
            }

            // Reveals the two fixed buttons after styling; any set to GONE earlier stay hidden.
            if (this.passwordButton.getVisibility() != View.GONE) {
                this.passwordButton.setVisibility(View.VISIBLE);
            }
            if (this.registerButton.getVisibility() != View.GONE) {
                this.registerButton.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * Opens the camera through the current MainActivity. onPreExecute shows progress; a null path
     * hides it again, while a real path goes to AvatarUploader.upload. An exception is only
     * logged.
     */
    public void openCameraForAvatar() {
        BaseActivity context = MainActivity.getCurrentActivity();
        if (context != null) {
            // For PNG, Bitmap compression ignores the quality value.
            context.openCamera(Bitmap.CompressFormat.PNG, 100, 512, new ImagePicker.ImageSelectionCallback() {
                @Override
                public void onPreExecute() {
                    MallcommApplication.log("Avatar","openCamera() - onPreExecute");
                    MainActivity.getCurrentActivity().showProgress();
                }

                @Override
                public void onResult(String imagePath) {
                    if (imagePath != null) {
                        MallcommApplication.log("Avatar", "openCamera() - onResult - ExecuteSetAvatar");
                        AvatarUploader.upload(MainActivity.getCurrentActivity(), imagePath);
                    } else {
                        MallcommApplication.log("Avatar", "openCamera() - onResult - (null)");
                        MainActivity.getCurrentActivity().hideProgress();
                    }
                }

                @Override
                public void onException(Exception e) {
                    MallcommApplication.log("Avatar","openCamera() - onException");
                    MallcommApplication.logException(e);
                }
            });
        }
    }

    /**
     * Same flow as openCameraForAvatar, but the image is chosen from files instead of taken with
     * the camera.
     */
    public void openFileExplorerForAvatar() {
        BaseActivity context = MainActivity.getCurrentActivity();

        if (context != null) {

            context.openFileExplorer(Bitmap.CompressFormat.PNG, 100, 512, new ImagePicker.ImageSelectionCallback() {
                @Override
                public void onPreExecute() {
                    MallcommApplication.log("Avatar","openFileExplorer() - onPreExecute");
                    MainActivity.getCurrentActivity().showProgress();
                }

                @Override
                public void onResult(String imagePath) {
                    if (imagePath != null) {
                        MallcommApplication.log("Avatar","openFileExplorer() - onResult - ExecuteSetAvatar");
                        AvatarUploader.upload(MainActivity.getCurrentActivity(), imagePath);
                    } else {
                        MallcommApplication.log("Avatar","openFileExplorer() - onResult - (null)");
                        MainActivity.getCurrentActivity().hideProgress();
                    }
                }

                @Override
                public void onException(Exception e) {
                    MallcommApplication.log("Avatar","openFileExplorer() - onException");
                    MallcommApplication.logException(e);
                }
            });
        }
    }

    public void refreshAvatarImage() {
        avatarView.refresh();
    }

    /**
     * The populate methods copy the cached user's values into their views and check only that the
     * view exists.
     */
    public void populateEmail() {
        if (this.emailField != null) {
            this.emailField.setText(this.userManager.user.email);
        }
    }

    public void populateFirstName() {
        if (this.firstNameField != null) {
            this.firstNameField.setText(this.userManager.user.firstName);
        }
    }

    public void populateSurname() {
        if (this.surnameField != null) {
            this.surnameField.setText(this.userManager.user.lastName);
        }
    }

    /**
     * A null or empty stored phone is skipped, so the picker keeps whatever country and digits it
     * already shows.
     */
    public void populatePhone() {

        if (this.phoneCountryPicker!=null) {

            if (this.userManager.user.phone != null && !this.userManager.user.phone.isEmpty()) {
                this.phoneCountryPicker.setFullNumber(this.userManager.user.phone);
            }
        }
    }

    /**
     * Does nothing until bindSecurityProfile has created the picker, which is why that method
     * calls this once it has.
     */
    public void populateSecurityPhone() {

        if (this.securityPhonePicker!=null) {

            if (this.userManager.user.securityPhone != null && !this.userManager.user.securityPhone.isEmpty()) {
                this.securityPhonePicker.setFullNumber(this.userManager.user.securityPhone);
            }
        }
    }

    /**
     * Applies only to SSO users. When profile editing is blocked, the name, email and phone
     * controls are disabled and greyed with alpha 97 of 255, about 38% black, and the message is
     * shown. The password button is always removed for SSO users; the register button is removed
     * only when registration is blocked.
     */
    public void applySsoRestrictions() {
        if (SsoManager.getInstance().isCurrentUserSso()) {
            if (SsoManager.getInstance().isProfileEditBlocked()) {

                this.firstNameField.setEnabled(false);
                this.surnameField.setEnabled(false);
                this.emailField.setEnabled(false);
                this.phoneField.setEnabled(false);
                this.phoneCountryPicker.setEnabled(false);
                this.phoneCountryPicker.setCcpClickable(false);
                this.phoneCountryPicker.setContentColor(Color.argb(97, 0, 0, 0));
                this.phoneUnderline.setBackgroundColor(Color.argb(97, 0, 0, 0));

                this.ssoErrorView.setText(MallcommApplication.getStringResource(R.string.sso_my_profile_update_not_allowed_message));
            }

            this.passwordButton.setVisibility(View.GONE);
            // Disabling matters as much as hiding: later isEnabled checks in onCreateView and the
            // API callback skip listeners and styling for disabled buttons.
            this.passwordButton.setEnabled(false);

            if (SsoManager.getInstance().isRegistrationBlocked()) {
                this.registerButton.setVisibility(View.GONE);
                this.registerButton.setEnabled(false);
            }
        }
    }


    /**
     * Offers choose, take photo and, only when a local avatar file exists, remove. The pickers are
     * started after the dialog is dismissed.
     */
    public void showAvatarDialog() {
        Activity context = MainActivity.getCurrentActivity();

        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.custom_avatar_dialog, null);
            builder.setView(view);

            TextView removeImageView = view.findViewById(R.id.removeImageTextView);
            TextView takePhotoView = view.findViewById(R.id.takePhotoTextView);
            TextView chooseView = view.findViewById(R.id.chooseTextView);


            final AlertDialog alertDialog = builder.create();

            if (AppConfig.getInstance().getAvatarFile() != null) {

                removeImageView.setVisibility(View.VISIBLE);
                // Removal resets the view, deletes the local file, then asks the server to remove
                // it, so the avatar clears on screen without waiting for the server.
                removeImageView.setOnClickListener(view1 -> {

                    // remove avatar
                    MyProfileFragment.this.avatarView.reset();

                    File avatar = AppConfig.getInstance().getAvatarFile();
                    if (avatar != null) {
                        avatar.delete();
                    }

                    AvatarUploader.remove(requireContext());

                    alertDialog.dismiss();
                });


            }

            chooseView.setOnClickListener(view1 -> {
                alertDialog.dismiss();
                openFileExplorerForAvatar();
            });

            takePhotoView.setOnClickListener(view1 -> {
                alertDialog.dismiss();
                AppLog.log("CAMERA","open camera");
                openCameraForAvatar();
            });

            // Tapping outside or pressing back closes the dialog without any action.
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }
}
