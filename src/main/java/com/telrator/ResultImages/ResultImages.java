/*
 * Reads the app's saved result images from MediaStore into ResultImage objects. A single static
 * query picks rows by owner package on Q and later, or by file path prefix before Q. Each cursor
 * row then becomes a ResultImage holding its location, its display name and its date taken as
 * text.
 */
package com.telrator.ResultImages;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.telrator.BuildConfig;
import com.telrator.FileFunctions;
import com.telrator.Images.ResultImage;
import com.telrator.StringFunctions;

import java.util.ArrayList;

public class ResultImages {

    /**
     * This app's saved results from MediaStore, newest first. On Q and later the rows that the app owns, each with
     * its content URI; before Q the images under FileFunctions.PathFile(), each with its file path.
     */
    public static ArrayList<ResultImage> getResultImages(ContentResolver contentResolver) {
        ArrayList<ResultImage> resultImages = new ArrayList<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection;
        String[] selectionArgs;
        // On Q and later rows are matched on the owner column; older versions match on the DATA
        // file path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = MediaStore.Images.Media.OWNER_PACKAGE_NAME + " = ?";
            selectionArgs = new String[]{BuildConfig.APPLICATION_ID};
        } else {
            selection = MediaStore.Images.Media.DATA + " LIKE ?";
            // The trailing % makes LIKE match every path that begins with the results folder, so a
            // folder /x/ matches /x/a.jpg.
            selectionArgs = new String[]{FileFunctions.PathFile() + "%"};
        }
        // The order of these columns matters, because the loop reads them by index 0 to 3.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN};
        Cursor cursor = contentResolver.query(collection, projection, selection, selectionArgs,
                MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (cursor == null) return resultImages;
        while (cursor.moveToNext()) {
            ResultImage resultImage = new ResultImage();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                resultImage.SetUri(ContentUris.withAppendedId(collection, cursor.getLong(0)).toString());
            else
                resultImage.SetUri(cursor.getString(1));
            resultImage.SetDisplay_name(cursor.getString(2));
            // DATE_TAKEN holds milliseconds, which are turned into yyyy-MM-dd HH:mm:ss text.
            resultImage.SetDate_taken(StringFunctions.MillisecondsToDatetime(cursor.getLong(3)));
            resultImages.add(resultImage);
        }
        // The cursor is closed only after the loop, once every row has been copied.
        cursor.close();
        return resultImages;
    }
}
