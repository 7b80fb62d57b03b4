/*
 * Reads the file uris that another app shares, asks ApiManager for the mall's buttons, and lists
 * only those whose attachment profile allows every shared MIME type. Tapping a listed form builds
 * attachments from the uris and posts them to the form's url. The server's message then replaces
 * the prompt.
 */
package com.fenvaza.mallcomm.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.managers.ApiManager;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.api.model.Profile;
import com.fenvaza.mallcomm.urconnect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes files that another app shares, lists the form buttons whose attachment profile accepts
 * their types, and posts them as the chosen form's attachments.
 */
public class ShareActivity extends BaseActivity {

    /**
     * Kept in the same order as the list's titles, so a tapped position picks its form.
     */
    private final List<ButtonConfig> forms = new ArrayList<>();
    private ArrayList<Uri> uris = new ArrayList<>();
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        messageView = findViewById(R.id.shareMessage);
        ListView formList = findViewById(R.id.shareForms);
        formList.setOnItemClickListener((parent, view, position, id) -> send(forms.get(position)));

        Intent intent = getIntent();
        // A multiple share replaces the list, and a single share adds its one uri. With neither,
        // the list stays empty and no form can match.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        List<String> mimeTypes = ShareAttachments.getMimeTypes(this, uris);

        ApiManager.getInstance().loadButtons().execute(response -> {
            List<String> titles = new ArrayList<>();
            for (ButtonConfig button : ApiManager.getInstance().getButtons()) {
                Profile profile = button.getProfile();
                // A button with no profile, or a share with no types, is never accepted. Because
                // accepted is already false then, the loop below never calls the null profile.
                boolean accepted = profile != null && !mimeTypes.isEmpty();
                // One refused type refuses the form: for image/png and text/plain, both types must
                // be allowed.
                for (String mimeType : mimeTypes) {
                    accepted = accepted && profile.isMimeTypeAllowed(mimeType);
                }
                if (accepted) {
                    forms.add(button);
                    titles.add(button.title);
                }
            }
            messageView.setText(forms.isEmpty() ? R.string.share_no_form : R.string.share_choose_form);
            formList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        });
    }

    private void send(ButtonConfig form) {
        ShareAttachments.buildAttachments(this, form, uris).execute(attachments -> {
            if (!attachments.isSuccessful()) {
                attachments.showError(this);
                return;
            }
            // Posts only when building the attachments succeeded.
            ApiClient.ApiRequest.postForm(form.url, attachments.getContent()).execute(answer -> {
                String message = answer.getMessage();
                // An answer without a message shows the unknown-error text.
                messageView.setText(message != null ? message : getString(R.string.error_unknown));
            });
        });
    }
}
