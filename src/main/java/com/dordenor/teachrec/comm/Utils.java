/*
 * Static helpers for the app's screens and files. They validate email text, read action bar and
 * tab sizes and a drawable from theme attributes, format durations and dates, make random ids,
 * delete folders recursively and save bitmaps as JPEG. The methods share no mutable state and can
 * be called in any order; the only stored value is the compiled email pattern.
 */
package com.dordenor.teachrec.comm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import com.dordenor.teachrec.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Height of the theme's action bar in pixels.
     */
    public static int getToolbarHeight(Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        // Recycled only after the value is copied out, since the array must not be read after
        // recycle.
        a.recycle();
        return height;
    }

    public static int getTabsHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.tabs_height);
    }

    /**
     * Milliseconds as MM:SS.
     */
    public static String formatMillion(long mils) {
        // Minutes are not wrapped at 60, so 3,725,000 ms gives 62:05. Only the seconds part is
        // taken modulo 60.
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mils),
                TimeUnit.MILLISECONDS.toSeconds(mils) % 60);
    }

    /**
     * Milliseconds as HH:MM:SS.
     */
    public static String formatMillion2(long mils) {
        // Hours are not wrapped, so 90,061,000 ms gives 25:01:01. Minutes and seconds are each
        // taken modulo 60.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mils),
                TimeUnit.MILLISECONDS.toMinutes(mils) % 60, TimeUnit.MILLISECONDS.toSeconds(mils) % 60);
    }

    /**
     * How long ago the date was, in days ("Today", "Yesterday", "3 days ago"); empty for no date.
     */
    public static String dayToNow(Date date) {
        if (date == null) {
            return "";
        }
        // Using DAY_IN_MILLIS as the minimum resolution makes any time within the same day read as
        // today rather than in minutes or hours.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS).toString();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // listFiles returns null when dir is not a directory or cannot be listed. The loop is then
        // skipped and only dir.delete runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Results of child deletions are ignored. Only the final dir.delete is
                    // returned, and it returns false if anything remained inside.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Writes the bitmap to path as a JPEG of the given quality.
     */
    public static boolean saveBitmapToFile(String path, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return false;
        }
        try {
            FileOutputStream fos = new FileOutputStream(path);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            // Closed before returning so the JPEG bytes reach the file. The boolean from compress
            // is passed back unchanged.
            fos.close();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The theme's selectableItemBackground, for views built in code.
     */
    public static Drawable getSelectedItemDrawable(Context context) {
        // Read through the context's theme. The drawable is taken out before recycle, since the
        // array may not be read afterwards.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }
}
