package com.cynevio.mobile.misc;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the app: connectivity, toasts and alerts, JSON/XML checks, date
 * formatting, room numbering and small file utilities.
 */
public class Utility {
    private static final String TAG = LogUtils.makeLogTag(Utility.class);

    /**
     * Format of the times exchanged with the server, always in UTC.
     */
    private static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A room name numbered by the app starts with an ordinal, e.g. "2nd Bedroom".
     */
    private static final Pattern LEADING_ORDINAL =
            Pattern.compile("^(\\d{1,9})(st|nd|rd|th)\\b", Pattern.CASE_INSENSITIVE);

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Utility() {
    }

    /**
     * Whether the device currently has a connected network.
     */
    public static boolean gotConnectivity() {
        Context context = CyneVioApplication.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        if (context != null) {
            Toast.makeText(context, resId, duration).show();
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog with the title, the message and an OK button that just closes it. An empty
     * title shows no title. The context must be an AppCompat-themed activity.
     */
    public static void showAlert(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void dismissSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The string value of key, or null when the key is absent or holds JSON null. Non-string
     * values come back as their text.
     */
    public static String getStringOrNull(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    /**
     * True for an existing, non-empty regular file.
     */
    public static boolean isFileValid(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * True when the text parses as a JSON object or a JSON array.
     */
    public static boolean isJSONValid(String json) {
        if (json == null) {
            return false;
        }
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException objectException) {
            try {
                new JSONArray(json);
                return true;
            } catch (JSONException arrayException) {
                return false;
            }
        }
    }

    public static boolean isJSONArrayValid(String json) {
        if (json == null) {
            return false;
        }
        try {
            new JSONArray(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * True when the text is a well-formed XML document. Nothing referenced by a DOCTYPE is
     * fetched.
     */
    public static boolean isXMLValid(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return false;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            return true;
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Invalid XML: " + e.getMessage());
            return false;
        }
    }

    /**
     * English ordinal of n: 1st, 2nd, 3rd, 4th, ..., 11th, 12th, 13th, ..., 21st, 22nd, ...
     */
    public static String ordinal(int n) {
        int mod100 = Math.abs(n % 100);
        int mod10 = Math.abs(n % 10);
        String suffix;
        if (mod100 >= 11 && mod100 <= 13) {
            suffix = "th";
        } else if (mod10 == 1) {
            suffix = "st";
        } else if (mod10 == 2) {
            suffix = "nd";
        } else if (mod10 == 3) {
            suffix = "rd";
        } else {
            suffix = "th";
        }
        return n + suffix;
    }

    /**
     * Picks the number for a new room of a type, given the names of the rooms of that type the
     * property already has. A name starting with an ordinal ("2nd Bedroom") holds that number; a
     * name without one ("Bedroom", "Master Bedroom") holds number 1. The result is the lowest
     * number not held. When that is 1 and numberFirstRoom is false, 0 is returned instead: the
     * new room keeps the plain type name, which itself holds number 1.
     *
     * @param roomNames       names of the existing rooms of the type; may be null or empty
     * @param numberFirstRoom whether even the first room of the type gets a number ("1st
     *                        Bedroom")
     * @return the number to prefix with ordinal(), or 0 for no prefix
     */
    public static int resolveUniqueIndexByRoomType(List<String> roomNames, boolean numberFirstRoom) {
        Set<Integer> heldIndexes = new HashSet<>();
        if (roomNames != null) {
            for (String name : roomNames) {
                if (name == null) {
                    continue;
                }
                Matcher matcher = LEADING_ORDINAL.matcher(name.trim());
                heldIndexes.add(matcher.find() ? Integer.parseInt(matcher.group(1)) : 1);
            }
        }

        int index = 1;
        while (heldIndexes.contains(index)) {
            index++;
        }

        return (index == 1 && !numberFirstRoom) ? 0 : index;
    }

    /**
     * Same as the boolean form; any value other than 0 means numberFirstRoom.
     */
    public static int resolveUniqueIndexByRoomType(List<String> roomNames, int numberFirstRoom) {
        return resolveUniqueIndexByRoomType(roomNames, numberFirstRoom != 0);
    }

    /**
     * The first value that is not null and not blank, or null when there is none.
     */
    public static String firstNonEmptyString(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * A new formatter for yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. A new one is made on every call
     * because SimpleDateFormat is not thread-safe.
     */
    public static DateFormat getIso8601Format() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Rewrites an ISO 8601 time from the server (with or without milliseconds, with 'Z' or a
     * numeric offset) as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. A time without an offset is taken
     * as UTC. Text that is not an ISO 8601 time is returned unchanged.
     */
    public static String convertToHHZFormat(String time) {
        if (time == null) {
            return null;
        }
        try {
            DateTime dateTime = ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(time.trim());
            return getIso8601Format().format(dateTime.toDate());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot convert time " + time + ": " + e.getMessage());
            return time;
        }
    }

    /**
     * Display text, in the device's time zone and locale, for a stored inspection time: either the
     * server's UTC form (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') or a local time without offset as written
     * by ChangeInspectionTimeActivity (yyyy-MM-dd'T'HH:mm). Unparsable text is shown as it is; no
     * time gives an empty string.
     */
    public static String getFormattedDateTime(String time) {
        if (time == null || time.trim().isEmpty()) {
            return "";
        }
        try {
            DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(time.trim());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(dateTime.toDate());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot format time " + time + ": " + e.getMessage());
            return time;
        }
    }

    /**
     * Copies the bytes of source to destination, replacing its content. Copying a file onto
     * itself does nothing.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
            return;
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
        }
    }

    /**
     * Writes everything read from input to file, replacing its content. The input stream is left
     * open for the caller to close. Returns false, after logging, when input is null or any read
     * or write fails; a partly written file is then left in place.
     */
    public static boolean writeFile(File file, InputStream input) {
        if (file == null || input == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copyStream(input, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file.getAbsolutePath(), e);
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Joins the values with the separator between them; a null value is written as "null".
     */
    public static String join(Collection<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Whether a file with this name is in the app's cache directory.
     */
    public static boolean cacheFileExists(String filename) {
        Context context = CyneVioApplication.getContext();
        return filename != null && context != null && new File(context.getCacheDir(), filename).exists();
    }

    /**
     * Whether the two views' on-screen rectangles intersect.
     */
    public static boolean isViewOverlap(View first, View second) {
        int[] firstLocation = new int[2];
        int[] secondLocation = new int[2];
        first.getLocationOnScreen(firstLocation);
        second.getLocationOnScreen(secondLocation);

        Rect firstRect = new Rect(firstLocation[0], firstLocation[1],
                firstLocation[0] + first.getWidth(), firstLocation[1] + first.getHeight());
        Rect secondRect = new Rect(secondLocation[0], secondLocation[1],
                secondLocation[0] + second.getWidth(), secondLocation[1] + second.getHeight());

        return Rect.intersects(firstRect, secondRect);
    }

    /**
     * Splits at commas, trims each part and drops the empty ones: " a, ,b " gives {"a", "b"}.
     */
    public static String[] commaSplit(String text) {
        List<String> parts = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    parts.add(trimmed);
                }
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Upper-case hexadecimal text of the bytes, two digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[value >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(hex);
    }
}
