package com.zaldalix.xiliuji.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.FileHandler;
import com.zaltador.android.tools.system.FilePathUtil;
import com.zaltador.android.tools.system.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File, image and text helpers shared by the timeline and chat screens. Temporary files live in
 * folders of the app's cache directory; every folder path ends with a separator.
 */
public class FileUtil {

    /** Longest side of an image sent as a message or comment. */
    private static final int MAX_MSG_IMAGE_SIZE = 1280;

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    /**
     * Decodes the HTML entities of text the server sends (&amp;lt; &amp;amp; &amp;#39; ...). Unknown
     * entities stay as they are.
     */
    public static String unescapeHtmlString(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                value = codePoint(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                value = codePoint(name.substring(1), 10);
            } else if (name.equals("amp")) {
                value = "&";
            } else if (name.equals("lt")) {
                value = "<";
            } else if (name.equals("gt")) {
                value = ">";
            } else if (name.equals("quot")) {
                value = "\"";
            } else if (name.equals("apos")) {
                value = "'";
            } else if (name.equals("nbsp")) {
                value = " ";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The character of the given code point, or null when it is not a valid one. */
    private static String codePoint(String digits, int radix) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Asks the image server for a version of w x h dp (sent in pixels). An empty url is returned
     * as it is.
     */
    public static String prepareImageUrl(Context context, String url, int w, int h) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        float density = SystemUtil.getDeviceDisplayMetrics(context).density;
        String sep = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + sep + "w=" + (int) (w * density) + "&h=" + (int) (h * density);
    }

    public static String getImageTempPath() {
        return getTempPath("image/");
    }

    public static String getAudioTempPath() {
        return getTempPath("audio/");
    }

    public static String getGifTempPath() {
        return getTempPath("gif/");
    }

    private static String getTempPath(String folder) {
        return FilePathUtil.getFullPath(folder, FilePathUtil.cachePathType, true);
    }

    public static boolean isFileExist(String path) {
        return FileHandler.isDirFileExist(path);
    }

    /**
     * Copies a picked image to destPath as a JPEG, scaled down so that its longest side is at most
     * MAX_MSG_IMAGE_SIZE. Returns false when the source can't be read as an image.
     */
    public static boolean saveTempImageForMsg(String destPath, Uri src, ContentResolver resolver) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = resolver.openInputStream(src);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, MAX_MSG_IMAGE_SIZE, true);
            opts.inJustDecodeBounds = false;
            in = resolver.openInputStream(src);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            return bitmap != null && SystemUtil.saveBitmap(bitmap, destPath, 80);
        } catch (Exception e) {
            Loger.e("FileUtil.saveTempImageForMsg", e);
            return false;
        } finally {
            close(in);
        }
    }

    /** Decodes a down-sampled copy of the image whose shorter side is still at least size px. */
    public static Bitmap getSmallBitmap(String path, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, size, false);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    private static int sampleSize(int width, int height, int size, boolean longest) {
        int side = longest ? Math.max(width, height) : Math.min(width, height);
        int sample = 1;
        while (size > 0 && (longest ? side / sample > size : side / (sample * 2) >= size)) {
            sample *= 2;
        }
        return sample;
    }

    /** The centred square of the bitmap. */
    public static Bitmap cropAvatar(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == h) {
            return bitmap;
        }
        int side = Math.min(w, h);
        return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
    }

    /** Writes data to dir + name; true on success. */
    public static boolean saveFile(String dir, String name, byte[] data) {
        FileOutputStream out = null;
        try {
            new File(dir).mkdirs();
            out = new FileOutputStream(new File(dir, name));
            out.write(data);
            return true;
        } catch (Exception e) {
            Loger.e("FileUtil.saveFile", e);
            return false;
        } finally {
            close(out);
        }
    }

    /** Saves the bitmap as a JPEG under the image folder; returns its path, or "" on failure. */
    public static String saveFile(String fileName, Bitmap bitmap) {
        String path = getImageTempPath() + fileName;
        return SystemUtil.saveBitmap(bitmap, path, 90) ? path : "";
    }

    /** The drawable resId painted in one colour (its shape kept). */
    public static Bitmap getColoredBitmap(Context context, int resId, int color) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        if (src == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(src, 0, 0, paint);
        return result;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Loger.e("FileUtil.close", e);
            }
        }
    }
}
