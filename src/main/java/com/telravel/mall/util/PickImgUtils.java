/*
 * Reads a whole stream, or the content behind a uri, into memory in 8 KB chunks.
 */
package com.telravel.mall.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PickImgUtils {

    public static byte[] getURIBytes(ContentResolver resolver, Uri uri) throws IOException {
        return getBytes(resolver.openInputStream(uri));
    }

    public static byte[] getBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
