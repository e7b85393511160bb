/*
 * Static helpers for Android screens and dates: a density check, calendar formatting and parsing,
 * dp-to-pixel conversion and a Picasso Transformation that enlarges images on the densest screens.
 */
package com.inqbarna.citypass.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class Utils {

    private static SimpleDateFormat simpleDateFormatCal2String = new SimpleDateFormat("HH:mm - dd/MM/yyyy");
    /**
     * Shared parser for strings made of a four-digit year, month and day, a dash, then hours and
     * minutes, read in the default time zone.
     */
    private static SimpleDateFormat simpleDateFormatString2Cal = new SimpleDateFormat("yyyyMMdd-HHmm");

    /*
     * Returns true if the screen has high resolution, else false
     */
    public static boolean isHighResolution(Activity activity) {

        // Only DENSITY_LOW and DENSITY_MEDIUM return false; densities the switch does not list,
        // such as DENSITY_TV, keep this default of true.
        boolean res = true; // by default
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                res = false;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                res = false;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                res = true;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                res = true;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                res = true;
                break;
        }
        return res;
    }

    public static String calendar2FormattedString(Calendar cal, String dayFormat, String separator, String hourFormat) {
        // Built on each call in the default locale, since the patterns come from the caller.
        SimpleDateFormat simpleDateFormatCal2StringDay = new SimpleDateFormat(dayFormat, Locale.getDefault());
        SimpleDateFormat simpleDateFormatCal2StringHour = new SimpleDateFormat(hourFormat, Locale.getDefault());

        String date = simpleDateFormatCal2StringDay.format(cal.getTime());
        // The result is the day part, a space, the separator, a space, then the hour part.
        return date + " " + separator + " " + simpleDateFormatCal2StringHour.format(cal.getTime());
    }

    public static Calendar string2Calendar(String string) throws ParseException {
        // Throws ParseException when the string does not match; the returned Calendar is the
        // default one set to the parsed instant.
        Date dat = simpleDateFormatString2Cal.parse(string);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dat);
        return cal;
    }

    public static float getPixelsFromDpi(int dpi, Activity activity) {
        Resources r = activity.getResources();
        // The dpi argument is treated as a dip value: 16 on a screen with density 2.0 gives 32.0
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, r.getDisplayMetrics());
    }

    public static Transformation getTransformation(final int density) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap bitmap = source;
                // Only at DENSITY_XXHIGH (480) or above is the image scaled by 1.5, so 100 by 40
                // becomes 150 by 60; otherwise the source is returned untouched.
                if (density >= DisplayMetrics.DENSITY_XXHIGH) {
                    int targetWidth = (int) (source.getWidth() * 1.5);
                    int targetHeight = (int) (source.getHeight() * 1.5);
                    bitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                    // Picasso expects the source recycled whenever a different bitmap is returned,
                    // and not when the same one is.
                    if (bitmap != source) {
                        source.recycle();
                    }
                }
                return bitmap;
            }

            @Override
            public String key() {
                return "transformation desiredWidth";
            }
        };
    }
}
