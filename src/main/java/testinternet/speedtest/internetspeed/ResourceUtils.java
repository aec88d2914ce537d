/*
 * Static helpers that load app content: raw resources as text, drawable ids by name, and images
 * from the assets folder, either returned as drawables or put straight into an ImageView. They
 * also turn strings into hex digests and guard against null strings. The image methods share one
 * path: optionally pick a locale-specific folder, decode the stream with the chosen pixel format,
 * close it, then wrap or show the bitmap. No method keeps state, so they can be called in any
 * order.
 */
package testinternet.speedtest.internetspeed;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ResourceUtils {
    /**
     * Copies the raw resource through a 4096-byte buffer into memory until read reports -1, so a
     * resource of any length is read whole.
     */
    public static String loadResToString(int resource_id, Activity ac){
        String content = null;
        try {
            InputStream is = ac.getResources().openRawResource(resource_id);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (true)
            {
                int nrb = is.read(buffer, 0, buffer.length);
                if (nrb == -1) break;
                baos.write(buffer, 0, nrb);
            }
            baos.close();
            is.close();
            // The bytes are decoded with the platform default charset, so the resource text must
            // be stored in that encoding to come out right.
            content = baos.toString();
            return content;
        }
        // If the resource can't be opened or read, return null.
        catch (Exception e) {
        }
        return content;
    }

    public static int getResourceIdForDrawable(Context sContext, String packageName, String variableName) {
        // Looks the name up among the drawable resources of the given package; Android yields 0
        // when there is no such resource, so callers must check for 0 before using the id.
        return sContext.getResources().getIdentifier(variableName, "drawable", packageName);
    }

    /**
     * Decodes assets/drawable[-pl|-es]/fileName at 2 bytes per pixel (ARGB_4444), trading colour
     * depth for memory; a missing asset makes open throw IOException.
     */
    public static Drawable getAssetImage(Context context, String fileName, boolean check_pl_version) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        String lang_ver=new String("");
        // Read a Bitmap from Assets

        // Transform the Bitmap to a drawable
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inPurgeable = true; // Tell to gc that whether it needs free
        // memory, the Bitmap can be cleared
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        // With the flag set, a device language of pl reads from drawable-pl and es reads from
        // drawable-es; any other language, or the flag off, reads from drawable. For example,
        // fileName logo.png on a Polish device gives drawable-pl/logo.png.
        if(check_pl_version){
            if(Locale.getDefault().getLanguage().equals("pl"))
                lang_ver = "-pl";
            if(Locale.getDefault().getLanguage().equals("es"))
                lang_ver = "-es";
        }
        BufferedInputStream buf = new BufferedInputStream(
                assetManager.open("drawable" + lang_ver + "/" + fileName));
        Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
        buf.close();
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Same lookup as getAssetImage but decodes at 4 bytes per pixel (ARGB_8888), keeping full
     * colour at twice the memory.
     */
    public static Drawable getAssetImageBestQuality(Context context, String fileName, boolean check_pl_version) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        String lang_ver=new String("");
        // Read a Bitmap from Assets

        // Transform the Bitmap to a drawable
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inPurgeable = true; // Tell to gc that whether it needs free
        // memory, the Bitmap can be cleared
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if(check_pl_version){
            if(Locale.getDefault().getLanguage().equals("pl"))
                lang_ver = "-pl";
            if(Locale.getDefault().getLanguage().equals("es"))
                lang_ver = "-es";
        }
        BufferedInputStream buf = new BufferedInputStream(
                assetManager.open("drawable" + lang_ver + "/" + fileName));
        Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
        buf.close();
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * When imv is null nothing happens, and the asset is not even opened.
     */
    public static void loadAssetImageToImageView(Context context,
                                                 String fileName, boolean check_pl_version, ImageView imv)
            throws IOException {
        int height = 0, width = 0;
        // The size of the drawable the view already holds sets the target size. A placeholder
        // sized 120 by 80 makes the new image get scaled to 120 by 80, whatever its own size.
        if(imv != null){
            if(imv.getDrawable()!=null){
                height = imv.getDrawable().getIntrinsicHeight();
                width = imv.getDrawable().getIntrinsicWidth();
            }
            AssetManager assetManager = context.getResources().getAssets();
            String lang_ver=new String("");
            // Read a Bitmap from Assets
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inPurgeable = true; // Tell to gc that whether it needs free
            // memory, the Bitmap can be cleared
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            if(check_pl_version){
                if(Locale.getDefault().getLanguage().equals("pl"))
                    lang_ver = "-pl";
                if(Locale.getDefault().getLanguage().equals("es"))
                    lang_ver = "-es";
            }
            BufferedInputStream buf = new BufferedInputStream(
                    assetManager.open("drawable" + lang_ver + "/" + fileName));
            Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
            buf.close();
            // A zero or negative intrinsic size skips scaling and shows the bitmap as decoded;
            // this happens when there is no drawable or the drawable has no fixed size.
            if(height > 0  && width > 0)
                imv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width,
                    height, true));
            else
                imv.setImageBitmap(bitmap);
        }
    }

    /**
     * Same as loadAssetImageToImageView but asks the decoder to dither, which smooths colour
     * banding in the reduced ARGB_4444 format.
     */
    public static void loadAssetImageToImageViewDither(Context context,
                                                       String fileName, boolean check_pl_version, ImageView imv)
            throws IOException {
        int height = 0, width = 0;
        if(imv != null){
            if(imv.getDrawable()!=null){
                height = imv.getDrawable().getIntrinsicHeight();
                width = imv.getDrawable().getIntrinsicWidth();
            }
            AssetManager assetManager = context.getResources().getAssets();
            String lang_ver=new String("");
            // Read a Bitmap from Assets
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inPurgeable = true; // Tell to gc that whether it needs free
            // memory, the Bitmap can be cleared
            options.inInputShareable = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            if(check_pl_version){
                if(Locale.getDefault().getLanguage().equals("pl"))
                    lang_ver = "-pl";
                if(Locale.getDefault().getLanguage().equals("es"))
                    lang_ver = "-es";
            }
            BufferedInputStream buf = new BufferedInputStream(
                    assetManager.open("drawable" + lang_ver + "/" + fileName));
            Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
            buf.close();
            if(height > 0  && width > 0)
                imv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width,
                        height, true));
            else
                imv.setImageBitmap(bitmap);
        }
    }

    /**
     * Same as loadAssetImageToImageView but decodes at ARGB_8888 for full colour.
     */
    public static void loadAssetImageToImageViewBestQuality(Context context,
                                                            String fileName, boolean check_pl_version, ImageView imv)
            throws IOException {
        int height = 0, width = 0;
        if(imv != null){
            if(imv.getDrawable()!=null){
                height = imv.getDrawable().getIntrinsicHeight();
                width = imv.getDrawable().getIntrinsicWidth();
            }
            AssetManager assetManager = context.getResources().getAssets();
            String lang_ver=new String("");
            // Read a Bitmap from Assets
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inPurgeable = true; // Tell to gc that whether it needs free
            // memory, the Bitmap can be cleared
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if(check_pl_version){
                if(Locale.getDefault().getLanguage().equals("pl"))
                    lang_ver = "-pl";
                if(Locale.getDefault().getLanguage().equals("es"))
                    lang_ver = "-es";
            }
            BufferedInputStream buf = new BufferedInputStream(
                    assetManager.open("drawable" + lang_ver + "/" + fileName));
            Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
            buf.close();
            if(height > 0  && width > 0)
                imv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width,
                        height, true));
            else
                imv.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the digest of txt as lowercase hex, with txt encoded in the platform default
     * charset. It returns null when hashType names no algorithm the platform provides.
     */
    public static String getHash(String txt, String hashType) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashType);
            byte[] array = md.digest(txt.getBytes());
            StringBuffer sb = new StringBuffer();
            // OR-ing 0x100 forces a three-digit hex string, so dropping its first digit leaves a
            // padded pair: byte 0x0A gives 10a then 0a, and byte -1 masks to 0xFF, giving 1ff then
            // ff.
            for (int i = 0; i < array.length; ++i) {
                // two lowercase hex digits per byte, zero-padded
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

    }

    /**
     * MD5 yields 16 bytes, so the result is 32 hex characters.
     */
    public static String md5(String txt) {
        return getHash(txt, "MD5");
    }

    /**
     * Turns null or empty input into an empty string and returns any other text unchanged, so
     * callers can concatenate without a null check.
     */
    public static String parseStringFragment(String arg){
        if (TextUtils.isEmpty(arg))
            return "";
        else
            return arg;
    }
}
