/*
 * Saves result bitmaps as JPEG into shared storage and keeps MainActivity.ResultFileList in step
 * with what was saved. From Android Q on, SaveImage goes through MediaStore content URIs. Before
 * Q, it writes into a PF folder under Pictures and registers the file path. After a save, the new
 * entry is put at the front of the list, and ImageProcessing.ResultJSON, when set, is written into
 * the file's EXIF user comment. RenameFile later changes a list entry by its index, so that index
 * must match the list's current order.
 */
package com.telrator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.telrator.Images.ResultImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileFunctions {


    /**
     * The result ends with a slash, so callers append a bare file name such as "name.jpeg"
     * directly.
     */
    public static String PathFile() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PF/";
    }

    /**
     * Returns "yyyyMMdd_HHmmss.jpeg" once the timestamp has been formatted. It returns an empty
     * string only if an exception is thrown before that point; any exception is printed and not
     * rethrown.
     */
    public String SaveFile(Bitmap ResultBMP) {
        String formattedDate = "";
        try {
            File dir = new File(PathFile());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Names have one-second resolution, so two saves within the same second target the
            // same file, and FileOutputStream overwrites the earlier one.
            formattedDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File file = new File(dir, formattedDate + ".jpeg");
            FileOutputStream fOut = new FileOutputStream(file);
            Log.d("Save", "writing images : " + PathFile() + formattedDate + ".jpeg");
            ResultBMP.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            Log.d("Save", "Toast");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The suffix is only added when a name was produced, so an early failure still returns an
        // empty string.
        if (!formattedDate.equals("")) {
            formattedDate = formattedDate + ".jpeg";
        }

        return formattedDate;
    }

    /**
     * Reads the DATA column of the first matching row, which is a filesystem path. It returns an
     * empty string when the query yields no rows.
     */
    public static String UriToPath(Uri contentUri, ContentResolver cr) {
        Cursor cursor = cr.query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String res = "";
        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }

    /**
     * The argument is used as a file path for ExifInterface. Nothing is written when ResultJSON is
     * null, and an IOException is only printed.
     */
    public static void AddEXIF(String Uri) {
        Log.d("EXIF", "SET : " + Uri);
        try {
            ExifInterface exif = new ExifInterface(Uri);
            if (ImageProcessing.ResultJSON != null) {
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, ImageProcessing.ResultJSON.toString());
                exif.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap, records a ResultImage at index 0 of ResultFileList, then adds EXIF. On Q
     * and above, the stored URI is a content URI; below Q, it is an absolute file path.
     * GalleryActivity's delete branches rely on that difference.
     */
    public static void SaveImage(Bitmap ResultBMP, ContentResolver cr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            String formattedDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, formattedDate);
            // The row is inserted with only a display name. If insert returns null, nothing is
            // written and no list entry is added.
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    ImageProcessing.SaveImageToStream(ResultBMP, cr.openOutputStream(uri));
                    // Clears the pending flag only after the bitmap has been written to the
                    // resolver's output stream.
                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                    cr.update(uri, values, null, null);
                    ResultImage NewImage = new ResultImage();
                    NewImage.SetDate_taken(StringFunctions.MillisecondsToDatetime(System.currentTimeMillis()));
                    NewImage.SetUri(uri.toString());
                    NewImage.SetDisplay_name(formattedDate + ".jpeg");
                    // Inserting at 0 keeps the newest image first, matching the index order that
                    // GalleryActivity uses for the pager.
                    MainActivity.ResultFileList.add(0, NewImage);
                    // EXIF goes through the DATA path resolved from the new URI, not through the
                    // URI itself.
                    AddEXIF(UriToPath(uri, cr));
                    Log.d("SaveImage", "uri : " + uri.toString());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                File dir = new File(PathFile());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String formattedDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                formattedDate = formattedDate + ".jpeg";
                File file = new File(dir, formattedDate);
                // The file name already includes ".jpeg" here, unlike the display name stored in
                // the Q branch.
                ImageProcessing.SaveImageToStream(ResultBMP, new FileOutputStream(file));
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                // Registers the written file's path with MediaStore so it appears among external
                // images.
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                ResultImage NewImage = new ResultImage();
                NewImage.SetDate_taken(StringFunctions.MillisecondsToDatetime(System.currentTimeMillis()));
                // On older releases the stored "uri" is the file path, not a content URI.
                NewImage.SetUri(file.getAbsolutePath());
                NewImage.SetDisplay_name(formattedDate);
                MainActivity.ResultFileList.add(0, NewImage);
                // PathFile() plus the name gives the same file that was just written, because
                // PathFile() ends with a slash.
                AddEXIF(PathFile() + formattedDate);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only acts on Q and above; on older releases it does nothing. CurrentIndex must be a valid
     * index into ResultFileList. The entry's URI and name are replaced only when renameDocument
     * returns a new URI. A FileNotFoundException is printed and leaves the entry unchanged.
     */
    public static void RenameFile(Integer CurrentIndex, String NewName, ContentResolver mContentResolver) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {

                Uri NewUri = DocumentsContract.renameDocument(mContentResolver, Uri.parse(MainActivity.ResultFileList.get(CurrentIndex).GetUri()), NewName);
                Log.d("Rename image", "uri : " + MainActivity.ResultFileList.get(CurrentIndex).GetUri());

                if (NewUri != null) {
                    MainActivity.ResultFileList.get(CurrentIndex).SetUri(NewUri.toString());
                    MainActivity.ResultFileList.get(CurrentIndex).SetDisplay_name(NewName);
                }
                Log.d("Rename image", "new name : " + NewName);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }
}
