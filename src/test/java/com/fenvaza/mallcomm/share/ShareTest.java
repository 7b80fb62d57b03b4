/*
 * Exercises sharing files into the app under Robolectric. Files written to the app cache are sent
 * to ShareActivity in a multi-stream send intent, and the results are read from its message view
 * and from the attachments recorded by the stub field from AppTest. The limits test calls
 * ShareAttachments.buildAttachments directly with hand-built form profiles.
 */
package com.fenvaza.mallcomm.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.urconnect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes Bitmap encoding and decoding produce real pixels and sizes, which the
 * generated PNG and the 64-pixel width check rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest {

    private static final byte[] PDF = "%PDF-1.4 fault report".getBytes();

    @Before
    public void knowTheTypes() {
        // The shadowed MimeTypeMap is given these three extension mappings before each test, so
        // the test files' names map to the types asserted below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    private static Uri file(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Null data writes a generated 200 by 100 PNG instead of given bytes.
            if (data != null) {
                out.write(data);
            } else {
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return Uri.fromFile(file);
    }

    private static TextView share(Uri... uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        TextView message = activity.findViewById(R.id.shareMessage);
        // The message is filled in only after the activity is set up, so the helper waits for any
        // text before it returns the view.
        waitFor(() -> message.getText().length() > 0);
        return message;
    }

    @Test
    public void sharedImageAndPdfArePostedToTheChosenForm() throws Exception {
        TextView message = share(file("photo.png", null), file("report.pdf", PDF));
        ListView forms = ((android.view.View) message.getParent()).findViewById(R.id.shareForms);
        assertEquals("Report a Fault", forms.getItemAtPosition(0));
        click(forms, 0);
        waitFor(() -> message.getText().toString().startsWith("Received"));
        assertEquals("Received 2 attachments", message.getText().toString());
        assertEquals(Arrays.asList("image/png", "application/pdf"), stub.attachmentTypes);
        // The 200-pixel-wide image must arrive 64 pixels wide, so the share path scales images
        // down, while the PDF bytes must arrive unchanged.
        Bitmap image = BitmapFactory.decodeByteArray(stub.attachments.get(0), 0, stub.attachments.get(0).length);
        assertEquals(64, image.getWidth());
        assertArrayEquals(PDF, stub.attachments.get(1));
    }

    @Test
    public void profileLimitsTheAttachments() throws Exception {
        Uri image = file("photo.png", null);
        Uri pdf = file("report.pdf", PDF);
        Uri text = file("notes.txt", "notes".getBytes());
        // Only one file gets through when max_attachments is 1, a max_images of 1 cuts two images
        // to one, and a text file outside the profile's mime_types is dropped.
        assertEquals(1, attachments("{\"max_attachments\": 1, \"max_images\": 5, \"max_documents\": 5}", pdf, image));
        assertEquals(1, attachments("{\"max_attachments\": 5, \"max_images\": 1, \"max_documents\": 5}", image, image));
        assertEquals(0, attachments("{\"max_attachments\": 5, \"max_images\": 5, \"max_documents\": 5}", text));
        assertEquals("No form takes these files", share(text).getText().toString());
    }

    private static int attachments(String profile, Uri... uris) throws Exception {
        // Every profile built here allows only PNG and PDF, whatever limits the caller passes.
        JSONObject limits = new JSONObject(profile).put("mime_types", new org.json.JSONArray("[\"image/png\", \"application/pdf\"]"));
        ButtonConfig form = ButtonConfig.fromJson(new JSONObject().put("profile", limits));
        String content = ShareAttachments.buildAttachments(RuntimeEnvironment.getApplication(), form, Arrays.asList(uris)).execute().getContent();
        // An empty string split on "&" still gives one empty element, so an empty body is counted
        // as zero here; otherwise each key=value pair is taken as one attachment.
        return content.isEmpty() ? 0 : content.split("&").length;
    }
}
