package cz.dorvezo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * An address of the app's own content: "asset:path" (an asset of the app), "file:path" (a file)
 * or "find-first:file.data:asset?path" (the path in the first of the listed places that has it;
 * "file.data" is the app's private "data" directory).
 */
public class URL {
    private final String mAddress;

    public URL(String address) {
        mAddress = address;
    }

    /** The content, or null when there is none at the address. */
    private byte[] read() {
        Context context = AndroidUtil.getContext();
        String[] places;
        String path;
        if (mAddress.startsWith("find-first:")) {
            int query = mAddress.indexOf('?');
            places = mAddress.substring("find-first:".length(), query).split(":");
            path = mAddress.substring(query + 1);
        } else {
            int colon = mAddress.indexOf(':');
            places = new String[]{mAddress.substring(0, colon)};
            path = mAddress.substring(colon + 1);
        }
        for (String place : places) {
            try (InputStream in = place.equals("asset") ? context.getAssets().open(path.replaceFirst("^/+", ""))
                    : new FileInputStream(place.startsWith("file.") ? new File(context.getDir(place.substring(5), Context.MODE_PRIVATE), path)
                    : new File(path))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (Exception e) {
                // not in this place
            }
        }
        return null;
    }

    public Drawable asDrawable() {
        byte[] data = read();
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(AndroidUtil.getContext().getResources(), bitmap);
    }

    public Xml asXml() {
        byte[] data = read();
        return data == null ? null : Xml.parse(new String(data, StandardCharsets.UTF_8));
    }

    /** URL-decodes the text ("+" becomes a space); text that is not encoded stays as it is. */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
