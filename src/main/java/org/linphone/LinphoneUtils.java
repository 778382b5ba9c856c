/*
 * Static helpers for the screens. Addresses are reduced to user parts and server-ready numbers,
 * server dates are reformatted, and pictures are drawn as monograms or loaded from content URIs,
 * with the avatar as the last fallback. formatAddress builds on getUsernameFromAddress, and
 * setThumbnailPictureFromUri builds on setImagePictureFromUri.
 */
package org.linphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.ImageView;

import com.v2.africallshop.R;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Addresses, dates and pictures shown by the screens.
 */
public final class LinphoneUtils {
    /**
     * Opaque ARGB colors; the name's hash picks one, so the same name always gets the same color.
     */
    private static final int[] MONOGRAM_COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00897B
    };

    private LinphoneUtils() {
    }

    /** "sip:user@domain" or "tel:user" → "user". */
    public static String getUsernameFromAddress(String address) {
        if (address == null) {
            return "";
        }
        // Only a leading scheme is removed, then the part before the first "@" is kept; example:
        // "sips:alice@host" gives "alice", and "alice" comes back unchanged.
        String username = address.replaceFirst("^(sip|sips|tel):", "");
        int at = username.indexOf('@');
        return at >= 0 ? username.substring(0, at) : username;
    }

    public static String getDisplayableUsernameFromAddress(String address) {
        return getUsernameFromAddress(address);
    }

    public static String getFullAddressFromUsername(String username) {
        return "sip:" + username;
    }

    /** A number as the server takes it: no scheme, domain or separators, "00" written "+". */
    public static String formatAddress(String address) {
        // Example: "sip:(0044) 20-7946.0000@host" gives "00442079460000" after cleaning, then
        // "+442079460000".
        String number = getUsernameFromAddress(address).replaceAll("[\\s\\-().]", "");
        return number.startsWith("00") ? "+" + number.substring(2) : number;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Compares each calendar's own local fields, so calendars in different time zones are
        // judged by their own dates.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /** A server date ("yyyy-MM-dd HH:mm:ss") in the given format; the date as is when it does not parse. */
    public static String timestampToHumanDateAfricall(Activity activity, String date, String format) {
        try {
            // Locale.ROOT keeps parsing independent of the device language, while the output uses
            // the device locale; a null date comes back as null through the NullPointerException
            // branch.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(date);
            return new SimpleDateFormat(format, Locale.getDefault()).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /** A round picture with the initials of the name. */
    public static Bitmap generateMonogramBitmap(String name, int sizePx) {
        String initials = "";
        // Takes the first letter of at most two words; example: "jean paul marie" gives "JP", and
        // an empty name gives no letters, only the circle.
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials += word.substring(0, 1).toUpperCase(Locale.getDefault());
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(MONOGRAM_COLORS[Math.abs(name.hashCode()) % MONOGRAM_COLORS.length]);
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(sizePx * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Lowers the baseline by half the text height so the letters sit centered vertically.
        float baseline = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initials, sizePx / 2f, baseline, paint);
        return bitmap;
    }

    public static void setThumbnailPictureFromUri(Activity activity, ImageView view, Uri thumbnail) {
        setImagePictureFromUri(activity, view, null, thumbnail);
    }

    /** The photo, else the thumbnail, else the default avatar. */
    public static void setImagePictureFromUri(Activity activity, ImageView view, Uri photo, Uri thumbnail) {
        // Tries the photo first, then the thumbnail; a null activity skips both and shows the
        // avatar.
        for (Uri uri : new Uri[] {photo, thumbnail}) {
            if (uri == null || activity == null) {
                continue;
            }
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    return;
                }
            } catch (Exception e) {
                // A read error is only logged, and the next URI is tried.
                org.linphone.mediastream.Log.e("LinphoneUtils", "Picture not readable: " + uri, e);
            }
        }
        view.setImageResource(R.drawable.avatar);
    }
}
