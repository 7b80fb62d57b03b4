/*
 * Parses a form button's attachment rules from JSON and answers limit and type questions.
 * MediaType puts a MIME type in one of two groups, and getMaxCount gives the limit for that group.
 */
package com.fenvaza.mallcomm.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The attachments a form button takes: how many, of which types, and how large an image. */
public class Profile {

    public enum MediaType {
        Image,
        Document;

        public static MediaType fromMimeType(String mimeType) {
            // Anything not starting with "image/" is a Document, even an empty string; a null
            // mimeType throws.
            return mimeType.startsWith("image/") ? Image : Document;
        }
    }

    private int maxImageSize;
    private int maxAttachments;
    private int maxImages;
    private int maxDocuments;
    private final List<String> mimeTypes = new ArrayList<>();

    public static Profile fromJson(JSONObject json) {
        Profile profile = new Profile();
        // Each limit is 0 when its key is missing.
        profile.maxImageSize = json.optInt("max_image_size");
        profile.maxAttachments = json.optInt("max_attachments");
        profile.maxImages = json.optInt("max_images");
        profile.maxDocuments = json.optInt("max_documents");
        JSONArray types = json.optJSONArray("mime_types");
        // A missing or non-array "mime_types" leaves the list empty, and then isMimeTypeAllowed is
        // false for every type.
        for (int i = 0; types != null && i < types.length(); i++) {
            profile.mimeTypes.add(types.optString(i));
        }
        return profile;
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public int getMaxAttachments() {
        return maxAttachments;
    }

    public int getMaxCount(MediaType mediaType) {
        // Every value other than Image reads the document limit.
        return mediaType == MediaType.Image ? maxImages : maxDocuments;
    }

    public boolean isMimeTypeAllowed(String mimeType) {
        return mimeTypes.contains(mimeType);
    }
}
