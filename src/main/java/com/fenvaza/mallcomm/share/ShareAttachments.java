/*
 * Turns shared content URIs into a URL-encoded form body of base64 data URIs, within the limits of
 * a button's profile. buildAttachments is wrapped in an AsyncResult. For each URI it resolves a
 * MIME type with getMimeType and checks it against the profile's allow list, its per-type caps and
 * its total cap. toDataUri then reads or recompresses the content. Accepted items are joined as
 * attachment_0=…&attachment_1=… and returned as the response content. getMimeTypes gives the
 * distinct types for the same URIs without reading their content.
 */
package com.fenvaza.mallcomm.share;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.fenvaza.mallcomm.Helpers.DimensionUtils;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;
import com.fenvaza.mallcomm.api.result.ResultCode;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.api.model.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class ShareAttachments
{
    /**
     * Holds one accepted attachment; only the encoded data is read back, when the form body is
     * built.
     */
    static class Attachment
    {
        private Uri uri;
        private String encodedData;

        public Attachment(Uri uri, String mimeType, String encodedData)
        {
            this.uri = uri;
            this.encodedData = encodedData;
        }

        public String getEncodedData()
        {
            return encodedData;
        }
    }

    /**
     * Returns the content behind uri as a data URI, or null if anything throws. Images go through
     * DimensionUtils.compressImage with maxSize; every other type is copied byte for byte. The
     * MIME type in the prefix is always the one passed in.
     */
    private static String toDataUri(Context context, Uri uri, String mimeType, int maxSize)
    {
        try
        {
            byte[] data = null;

            Profile.MediaType mediaType = Profile.MediaType.fromMimeType(mimeType);
            switch (mediaType)
            {
                case Image:
                    // Any MIME type containing "png" is recompressed as PNG; every other image
                    // type goes to JPEG.
                    Bitmap.CompressFormat format = mimeType.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                    data = DimensionUtils.compressImage(context, uri, maxSize, format, 90);
                    break;
                default:
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    try (InputStream in = context.getContentResolver().openInputStream(uri))
                    {
                        // If the stream is null, data ends up as an empty array and the result is
                        // a data URI with an empty payload.
                        if (in != null)
                        {
                            int bytesRead;
                            byte[] b = new byte[1024];
                            while ((bytesRead = in.read(b)) != -1)
                            {
                                buffer.write(b, 0, bytesRead);
                            }
                        }
                    }

                    data = buffer.toByteArray();
                    break;
            }

            // data is null only when compressImage returned null; the stream branch always yields
            // an array.
            if (data != null)
            {
                // NO_WRAP leaves out line breaks, so the data URI is one continuous string.
                String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
                return "data:" + mimeType + ";base64," + encoded;
            }

        }catch (Exception e)
        {
            MallcommApplication.logException(e);
        }

        return null;
    }

    /**
     * Content URIs ask the ContentResolver. Any other scheme guesses from the file extension of
     * the URI path, e.g. ".../report.pdf" gives "pdf" and then "application/pdf". A URI with no
     * scheme, an unknown extension or any exception yields null.
     */
    private static String getMimeType(Context context, Uri uri)
    {
        try
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            String uriScheme = uri.getScheme();
            if (uriScheme != null)
            {
                if (uriScheme.equals(ContentResolver.SCHEME_CONTENT))
                {
                    return context.getContentResolver().getType(uri);
                }
                else
                {
                    return mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString()));
                }
            }
        }catch (Exception e)
        {
            MallcommApplication.logException(e);
        }
        return null;
    }

    /**
     * Collects the distinct, non-null MIME types in first-seen order. Unresolvable URIs are
     * skipped, so an empty input or an input with only unknown types gives an empty list.
     */
    static List<String> getMimeTypes(Context context, List<Uri> uriList)
    {
        List<String> mimeTypes = new ArrayList<>();

        for (Uri uri : uriList)
        {
            String mimeType = ShareAttachments.getMimeType(context, uri);
            if (mimeType != null && !mimeTypes.contains(mimeType))
            {
                mimeTypes.add(mimeType);
            }
        }

        return mimeTypes;
    }

    static AsyncResult buildAttachments(Context context, ButtonConfig buttonConfig, List<Uri> uriList)
    {
        return new AsyncResult(() ->
        {
            // Without a profile nothing is encoded and the result is ResultCode.Unknown.
            Profile profile = buttonConfig.getProfile();
            if (profile != null)
            {
                int maxSize = profile.getMaxImageSize();
                int maxItems = profile.getMaxAttachments();
                int maxImages = profile.getMaxCount(Profile.MediaType.Image);
                int maxDocuments = profile.getMaxCount(Profile.MediaType.Document);

                // images and documents count only attachments that were actually encoded and
                // added, so a URI that fails to read does not use up a slot.
                List<Attachment> list = new ArrayList<>();
                int images = 0;
                int documents = 0;
                for (Uri uri : uriList)
                {
                    String mimeType = ShareAttachments.getMimeType(context, uri);
                    // Once maxItems attachments are held, the remaining URIs are still resolved
                    // but are skipped.
                    if (mimeType != null && list.size() < maxItems)
                    {
                        Profile.MediaType mediaType = Profile.MediaType.fromMimeType(mimeType);
                        boolean valid = profile.isMimeTypeAllowed(mimeType);
                        // Example: maxImages is 1 and two allowed images arrive. The first is
                        // added and images becomes 1. For the second, images >= maxImages, so it
                        // is dropped, while documents can still be added. Media types other than
                        // Image and Document face only the allow list and maxItems.
                        if (valid)
                        {
                            if (mediaType == Profile.MediaType.Image)
                            {
                                if (images >= maxImages)
                                {
                                    valid = false;
                                }
                            }
                            else if (mediaType == Profile.MediaType.Document)
                            {
                                if (documents >= maxDocuments)
                                {
                                    valid = false;
                                }
                            }
                        }

                        if (valid)
                        {
                            String encodedData = toDataUri(context, uri, mimeType, maxSize);
                            if (encodedData != null)
                            {
                                try
                                {
                                    // The whole data URI, including ':' ';' ',' and the base64 '+'
                                    // '/' '=', is percent-encoded so it can stand as a form value.
                                    // UTF-8 is always supported by Java, so the catch branch is
                                    // not expected to run.
                                    encodedData = URLEncoder.encode(encodedData, "UTF-8");
                                }catch (UnsupportedEncodingException e)
                                {
                                    e.printStackTrace();
                                }
                                list.add(new Attachment(uri, mimeType, encodedData));
                                if (mediaType == Profile.MediaType.Image)
                                {
                                    ++images;
                                }
                                else if (mediaType == Profile.MediaType.Document)
                                {
                                    ++documents;
                                }
                            }
                        }
                    }
                }

                // Keys are numbered by position in the accepted list, not in uriList: if the
                // second of three URIs is rejected, the third becomes attachment_1. With nothing
                // accepted the content is an empty string and the result is still Success.
                int c = 0;
                StringBuilder sb = new StringBuilder();
                for (Attachment attachment : list)
                {
                    if (c > 0)
                    {
                        sb.append('&');
                    }
                    sb.append("attachment_").append(c).append('=').append(attachment.getEncodedData());
                    c++;
                }

                Response response = ResultCode.Success.toResponse();
                response.setContent(sb.toString());
                return response;
            }
            return ResultCode.Unknown.toResponse();
        });
    }
}
