/*
 * Holds shared static app state, namely contexts, a handler and screen density, which LoadConfig
 * records; the getters return null or 0 until it has run. It also offers stateless helpers for
 * view setup, the soft keyboard and HTML text, bitmap comparison, movie file names (video
 * extension, year, release tags), Drive file names and hex parsing. Every LoadConfig call
 * overwrites all four stored values.
 */
package com.zenretor.mediacase.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.view.inputmethod.InputMethodManager;

import com.google.api.services.drive.model.File;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Configuration {

    /**
     * NA means the comparison could not be made because a bitmap is missing or recycled.
     */
    public enum IMAGECOMPARE { EQUAL, NOTEQUAL, NA }

    // Marks a folder name as a subfolder of a watched folder; 3 characters, no "\" nor "|".
    public static final String SUBFOLDERDELIMITER = "~>:";

    /**
     * Built at class load by hexStringToByteArray below.
     */
    public static final byte[] seed = hexStringToByteArray("2efec3965884ef9f510eef57972d5137");
    // Web API key, encrypted with SecurityProvider under MD5(app_name + app_version) and seed.
    public static final String key = "QKFLQC8ghG2qnmjcVQkgRQqMC9rMtp-emrlRg9RNJXvbBtMjhnpUHekiafaNmoit";
    // Purchase verification key: none here, so no purchase verifies.
    public static final String key1 = "";

    /**
     * Set by ActivityMain.onGoogleAccountConnected and shown in the drawer after account screens
     * return.
     */
    public static String googleDriveAccount = null;

    /**
     * May hold an activity passed to LoadConfig, while appContext always holds that context's
     * application context.
     */
    private static Context currentContext;
    private static Context appContext;
    private static Handler appHandler;
    private static int screenDensityDPI;

    private static final Set<String> VIDEOEXTENSIONS = new HashSet<>(Arrays.asList("avi", "mkv", "mp4", "m4v", "mov",
            "wmv", "mpg", "mpeg", "m2ts", "ts", "vob", "flv", "webm", "divx", "ogv", "3gp", "iso"));
    private static final Set<String> SKIPWORDS = new HashSet<>(Arrays.asList("480p", "576p", "720p", "1080p", "1080i",
            "2160p", "4k", "uhd", "hdr", "x264", "x265", "h264", "h265", "hevc", "xvid", "divx", "dvdrip", "bdrip",
            "brrip", "bluray", "webrip", "hdrip", "hdtv", "dvdscr", "dvd", "ac3", "dts", "aac", "french", "truefrench",
            "vostfr", "vf", "multi", "extended", "unrated", "remastered", "proper", "repack", "limited"));

    public static void LoadConfig(Context context, Handler handler, boolean reload) {
        currentContext = context;
        appContext = context.getApplicationContext();
        appHandler = handler;
        screenDensityDPI = context.getResources().getDisplayMetrics().densityDpi;
    }

    public static Context getCurrentContext() { return currentContext; }

    public static Context getAppContext() { return appContext; }

    public static Handler getAppHandler() { return appHandler; }

    public static int getScreenDensityDPI() { return screenDensityDPI; }

    public static void setRippleEffectonClick(View v, Context c) {
        TypedValue tv = new TypedValue();
        // A null view is ignored, and so is a theme that does not resolve the attribute to a
        // resource.
        if (v != null && c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true) && tv.resourceId != 0) {
            v.setBackgroundResource(tv.resourceId);
        }
    }

    public static void showSoftKeyboard(Context c, final EditText edt) {
        edt.requestFocus();
        final InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's dialog may not be shown yet: the request runs once the view is attached.
        edt.post(new Runnable() {
            public void run() { imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT); }
        });
    }

    public static void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        // API 24 and later take the flags overload; older versions use the deprecated one-argument
        // form, which the annotation covers.
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    public static IMAGECOMPARE isSameImage(Bitmap b1, Bitmap b2) {
        if (b1 == null || b2 == null || b1.isRecycled() || b2.isRecycled()) return IMAGECOMPARE.NA;
        // The identity check avoids a pixel comparison; sameAs compares dimensions, config and
        // pixels.
        return b1 == b2 || b1.sameAs(b2) ? IMAGECOMPARE.EQUAL : IMAGECOMPARE.NOTEQUAL;
    }

    // Index where a known video extension starts, or -1.
    public static int videoExtensionIndex(String name) {
        int i = name.lastIndexOf('.');
        // Only the last dot counts and it must not be the first character. For example,
        // "Movie.MKV" gives 5, while ".mkv", "a.mkv.part" and "noext" give -1.
        return i > 0 && VIDEOEXTENSIONS.contains(name.substring(i + 1).toLowerCase(Locale.ROOT)) ? i : -1;
    }

    public static boolean isYear(String word) {
        // Needs exactly four digits between 1890 and next year; "1999" passes, while "1889" and
        // "12345" fail.
        if (word == null || !word.matches("\\d{4}")) return false;
        int y = Integer.parseInt(word);
        return y >= 1890 && y <= Calendar.getInstance().get(Calendar.YEAR) + 1;
    }

    public static boolean skipWordInMovieFileName(String word) {
        // Matching ignores case, so "1080P" and "BluRay" are both skipped.
        return word != null && SKIPWORDS.contains(word.toLowerCase(Locale.ROOT));
    }

    public static String getGoogleDriveFileName(File file) {
        // The title is preferred and the original filename is the fallback; the result is null if
        // both are null.
        return file.getTitle() != null ? file.getTitle() : file.getOriginalFilename();
    }

    public static byte[] hexStringToByteArray(String s) {
        // An odd length gets a leading zero, so "abc" becomes "0abc" and yields {0x0a, 0xbc}; a
        // non-hex pair throws NumberFormatException.
        if (s.length() % 2 != 0) s = "0" + s;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
