/*
 * Turns camera preview buffers into image strips and decorates and inspects the results.
 * GetFrameFromPreviewByteArray crops a thin band around the preview centre to JPEG,
 * AlignBitmapToGravity decodes and rotates it, and BitmapShift compares strips by per-pixel colour
 * distance to estimate a vertical offset. Shared static state links the result steps:
 * NewResultsJSON must run before the timestamp, header and attach calls, because both JSON fields
 * start out null. RedrawCursor later reads the "Frame_width", "Direction" and "Frames" entries to
 * label the frame under an on-screen cursor. SetPaint reads ScaleColorSetting and DisplayDensity,
 * so set those before creating paints.
 */
package com.telrator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessing {
    /**
     * Holds the header keys and the "Frames" array. It stays null until NewResultsJSON runs, and
     * RedrawCursor skips frame labelling while it is null.
     */
    public static JSONObject ResultJSON;
    /**
     * Indexed by frame number, with each slot holding that frame's capture timestamp.
     */
    public static JSONArray FramesJSON;

    /**
     * Multiplies the text size of the SCALE and CURSOR paints; while it is still 0 those paints
     * get zero-size text.
     */
    public static float DisplayDensity;
    /**
     * Applied by SetPaint to every paint type, so a change only affects paints created afterwards.
     */
    public static int ScaleColorSetting = Color.parseColor("#ffff4444");
    /**
     * Used by RedrawCursor for both the cursor line and its timestamp text, so it must be assigned
     * before the first redraw.
     */
    public static Paint CursorPaint;
    /**
     * Overlay reused between RedrawCursor calls; the previous one is recycled before a new one
     * replaces it.
     */
    private static Bitmap CursorBitmap;
    /**
     * Multipliers relative to the fitted scale in SetResultImageZoom; a fitted scale of 0.2 gives
     * a medium zoom of 1.0 and a maximum of 2.0.
     */
    private static final float MEDIUM_SCALE = 5f;
    private static final float MAXIMUM_SCALE = 10f;
    /**
     * Builds a new bitmap rotated by angle degrees; createBitmap re-fits the bounds, so 90 or 270
     * swaps width and height, and filtering smooths the resampled pixels.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    /**
     * Maps the gravity code to a rotation: 0 gives 90, 1 gives 0, 2 gives 270 and 3 gives 180. Any
     * other code returns the decoded image unrotated.
     */
    public static Bitmap AlignBitmapToGravity(byte[] srcarray, int SensorGravity) {
        switch (SensorGravity) {
            case 0:
                return RotateBitmap(BitmapFactory.decodeByteArray(srcarray, 0, srcarray.length), 90);
            case 1:
                return RotateBitmap(BitmapFactory.decodeByteArray(srcarray, 0, srcarray.length), 0);
            case 2:
                return RotateBitmap(BitmapFactory.decodeByteArray(srcarray, 0, srcarray.length), 270);
            case 3:
                return RotateBitmap(BitmapFactory.decodeByteArray(srcarray, 0, srcarray.length), 180);
            default:
                return BitmapFactory.decodeByteArray(srcarray, 0, srcarray.length);
        }
    }
    /**
     * Palette.generate runs synchronously on the calling thread, so large bitmaps block the
     * caller.
     */
    public static Palette CreatePaletteSync(Bitmap bitmap) {
        return Palette.generate(bitmap);
    }
    /**
     * Returns the palette's dominant swatch colour rather than a mean of all pixels, or 0 when the
     * palette finds no dominant swatch.
     */
    public static int GetAverageColorRGB(Bitmap bitmap) {
        Palette p = CreatePaletteSync(bitmap);
        return p.getDominantColor(0);
    }
    /**
     * Euclidean distance in RGB with alpha ignored. It ranges from 0 up to about 441.67, which is
     * the distance between black and white.
     */
    public static double ColorDistance(int c1, int c2) {
        int R1 = Color.red(c1);
        int G1 = Color.green(c1);
        int B1 = Color.blue(c1);

        int R2 = Color.red(c2);
        int G2 = Color.green(c2);
        int B2 = Color.blue(c2);

        return Math.sqrt(Math.pow((R1-R2),2) + Math.pow((G1-G2),2) + Math.pow((B1-B2),2));
    }

    /**
     * Scales both bitmaps to the same size and sums per-pixel colour distances column by column.
     * Summing stops once the total passes maxdistance, so the result is exact only below that cap;
     * above it, it is a partial sum. With maxdistance 500 and pixels differing by 441.67, the loop
     * stops after two pixels at about 883.
     */
    public static double BitmapDistance(Bitmap BitmapA, Bitmap BitmapB, int fixedwidth, int fixedheight, double maxdistance) {
        Bitmap a = Bitmap.createScaledBitmap(BitmapA, fixedwidth, fixedheight, true);
        Bitmap b = Bitmap.createScaledBitmap(BitmapB, fixedwidth, fixedheight, true);
        double distance = 0;
        for (int x = 0; x < fixedwidth; x++) {
            // The inner break only leaves the row loop, so this check also ends the column loop.
            if (distance > maxdistance) {
                break;
            }
            for (int y = 0; y < fixedheight; y++) {
                if (distance > maxdistance) {
                    break;
                }
                int ColorA = a.getPixel(x, y);
                int ColorB = b.getPixel(x, y);
                distance = distance + ColorDistance(ColorA,ColorB);
            }
        }
        return distance;
    }

    /**
     * Tries each vertical offset i from -maxshift to maxshift in steps of step and returns the
     * offset with the smallest capped distance; on a tie the earlier, more negative offset wins.
     * Both heights must exceed 2*maxshift, and step must be positive for the loop to end. With
     * maxshift 10 and step 5, the bmp1 windows start at rows 20, 15, 10, 5 and 0.
     */
    public static int BitmapShift(Bitmap bmp1, Bitmap bmp2, int maxshift, int step, int fixedwidth, int fixedheight) {
        int bmp2width = bmp2.getWidth();
        int bmp2height = bmp2.getHeight();

        // Drops maxshift rows from the top and bottom of bmp2, so its band has the same height as
        // every shifted bmp1 window.
        bmp2 = Bitmap.createBitmap(bmp2, 0, maxshift, bmp2width, bmp2height-(maxshift*2));
        // Starting value larger than any reachable distance, so the first candidate always becomes
        // the current best.
        double mindistance = 1e+29;
        int finalshift = 0;
        for (int i = maxshift * (-1) ; i <= maxshift; i = i + step) {
            Bitmap shiftedbmp = Bitmap.createBitmap(bmp1, 0, maxshift-i, bmp1.getWidth(), bmp1.getHeight()-(maxshift*2));
            // The cap of 500 ends each comparison early once a candidate is clearly worse.
            double dist = BitmapDistance(shiftedbmp, bmp2, fixedwidth, fixedheight, 500);
            if (dist < mindistance) {
                mindistance = dist;
                finalshift = i;
            }
        }
        return finalshift;
    }

    /**
     * Writes a JPEG at quality 100 and then closes the stream. A null stream does nothing, and a
     * failure is only printed, not passed to the caller.
     */
    public static void SaveImageToStream(Bitmap bmp, OutputStream outstream) {
        try {
            if (outstream != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps the preview buffer as a YuvImage and JPEG-compresses one rectangle whose position
     * depends on the sensor direction and the capture direction. Codes 0 and 1 take a band
     * FrameWidth thick centred on the middle row or column. Codes 2 and 3 take a band on one side
     * of the centre line. For code 0 with a 1920x1080 preview and FrameWidth 4, the rectangle is
     * (0, 538, 1920, 542). Any other code compresses nothing and returns an empty array.
     */
    public static byte[] GetFrameFromPreviewByteArray(byte[] data, int frame_format, int previewwidth, int previewheight, int FrameWidth, int FrameHeight, int SensorCardinalDirection, MainActivity.enumDirection direction) {
        YuvImage yuvimage = new YuvImage(data, frame_format, previewwidth, previewheight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        switch (SensorCardinalDirection) {
            case 0:
                if (direction == MainActivity.enumDirection.LeftToRight)
                    yuvimage.compressToJpeg(new Rect(0, (previewheight/2) - (FrameWidth / 2), previewwidth, previewheight / 2 + FrameWidth / 2), 100, baos);
                else
                    yuvimage.compressToJpeg(new Rect(0, (previewheight/2) - (FrameWidth / 2), previewwidth, previewheight / 2 + FrameWidth / 2), 100, baos);

                break;
            case 1:
                if (direction == MainActivity.enumDirection.RightToLeft)
                    yuvimage.compressToJpeg(new Rect((previewwidth/2) - (FrameWidth / 2), 0, previewwidth / 2 + FrameWidth / 2, FrameHeight), 100, baos);
                else
                    yuvimage.compressToJpeg(new Rect((previewwidth/2) - (FrameWidth / 2), 0, previewwidth / 2 + FrameWidth / 2, FrameHeight), 100, baos);
                break;
            // Code 2 with RightToLeft takes the band just below the middle row; otherwise it takes
            // the band just above it.
            case 2:
                if (direction == MainActivity.enumDirection.RightToLeft)
                    yuvimage.compressToJpeg(new Rect(0, previewheight / 2, previewwidth, previewheight / 2 + FrameWidth), 100, baos);
                else
                    yuvimage.compressToJpeg(new Rect(0, (previewheight/2) - FrameWidth, previewwidth, previewheight / 2), 100, baos);
                break;
            // Code 3 with LeftToRight and a 1920-wide preview with FrameWidth 4 yields columns 960
            // to 964.
            case 3:
                if (direction == MainActivity.enumDirection.LeftToRight)
                    yuvimage.compressToJpeg(new Rect(previewwidth / 2, 0, previewwidth / 2 + FrameWidth, FrameHeight), 100, baos);
                else
                    yuvimage.compressToJpeg(new Rect((previewwidth/2) - FrameWidth, 0, previewwidth / 2, FrameHeight), 100, baos);
                break;
        }
        // toByteArray returns a copy, so resetting the stream afterwards does not affect the
        // returned bytes.
        byte[] FrameByteArray = baos.toByteArray();
        baos.reset();
        return FrameByteArray;
    }

    /**
     * Pads only the left and right sides with black; the height is unchanged. A 100x50 bitmap with
     * border 3 becomes 106x50, with the image drawn at x=3. When border is 0 or less, the input
     * bitmap itself is returned.
     */
    public static Bitmap AddBorder(Bitmap bmp, int border) {
        if (border > 0) {
            Bitmap b = Bitmap.createBitmap(bmp.getWidth() + (border * 2), bmp.getHeight(), bmp.getConfig());
            Canvas c = new Canvas(b);
            c.drawColor(Color.BLACK);
            c.drawBitmap(bmp, border, 0, null);
            return b;
        }
        else {
            return bmp;
        }
    }

    /**
     * Draws a slot ScaleWidth wide: two edge ticks on top, then the hundreds, tens and ones digits
     * of Milliseconds stacked downward. For 1234 the digits read 2, 3, 4. The digits are centred
     * only if the paint aligns text to the centre.
     */
    public static void DrawMillisecondsScale(Canvas c,
                                             Paint Paint,
                                             int XOffset,
                                             int YOffset,
                                             int ScaleWidth,
                                             int ScaleBorder,
                                             long Milliseconds) {

        Rect rect = new Rect();
        String s = "0123456789";
        // The row height comes from the bounds of the first nine digits plus 2 px, so every row
        // uses the same spacing whatever digit is drawn.
        Paint.getTextBounds(s, 0, 9, rect);
        int TextHeight = rect.height() + 2;
        c.drawLine(XOffset, YOffset - TextHeight * 4 - ScaleBorder,  XOffset, YOffset - TextHeight * 3 - ScaleBorder, Paint);
        c.drawLine(XOffset + ScaleWidth - 1, YOffset - TextHeight * 4 - ScaleBorder,  XOffset + ScaleWidth - 1, YOffset - TextHeight * 3 - ScaleBorder, Paint);
        c.drawText(String.valueOf((int)Math.floor(Milliseconds/100d)%10), XOffset + Math.round(ScaleWidth/2d), YOffset - TextHeight * 2 - ScaleBorder, Paint);
        c.drawText(String.valueOf((int)Math.floor(Milliseconds/10d)%10), XOffset + Math.round(ScaleWidth/2d), YOffset - TextHeight - ScaleBorder, Paint);
        c.drawText(String.valueOf((int)Math.floor(Milliseconds/1d)%10), XOffset + Math.round(ScaleWidth/2d), YOffset - ScaleBorder, Paint);
    }

    /**
     * Draws only when Milliseconds reaches a later 100 ms step than BeforeMilliseconds. It draws a
     * short tick on each 100 ms step, a longer one on each 500 ms step, and a full-height tick
     * with a time label on each whole second.
     */
    public static void DrawSecondsScale(Canvas c,
                                        Paint Paint,
                                        long Milliseconds,
                                        long BeforeMilliseconds,
                                        MainActivity.enumDirection direction,
                                        int ScaleWidth,
                                        int YOffset,
                                        int XOffset,
                                        int ScaleBorder) {
        if (Math.floor(Milliseconds/100d) > Math.floor(BeforeMilliseconds/100d)) {
            Rect rect = new Rect();
            String s = StringFunctions.MillisecondsToString(Milliseconds,0);
            Paint.getTextBounds(s, 0, s.length(), rect);
            int TextHeight = rect.height() + 2;
            // Places the step boundary inside the strip by how far Milliseconds has passed it.
            // With ScaleWidth 10 and 1230 ms, LeftToRight gives 10-3=7, and RightToLeft gives -3,
            // which lies left of XOffset.
            int InFrame = ScaleWidth - Math.round(ScaleWidth * (Milliseconds%100f)/100f);
            if (direction == MainActivity.enumDirection.RightToLeft)
                InFrame = -Math.round(ScaleWidth * (Milliseconds%100f)/100f);
            if (Math.floor(Milliseconds/100d)%10 != Math.floor(BeforeMilliseconds/100d)%10)
                c.drawLine(XOffset + InFrame, YOffset - TextHeight*1.2f - ScaleBorder, XOffset + InFrame, YOffset - TextHeight*2.0f - ScaleBorder, Paint);
            if (Math.floor(Milliseconds/500d)%10 != Math.floor(BeforeMilliseconds/500d)%10)
                c.drawLine(XOffset + InFrame, YOffset - TextHeight*1.0f - ScaleBorder, XOffset + InFrame, YOffset - TextHeight*2.5f - ScaleBorder, Paint);
            if (Math.floor(Milliseconds/1000d)%10 != Math.floor(BeforeMilliseconds/1000d)%10) {
                c.drawLine(XOffset + InFrame, YOffset - ScaleBorder, XOffset + InFrame, YOffset - TextHeight*3 - ScaleBorder, Paint);
                if (direction == MainActivity.enumDirection.RightToLeft) {
                    // For RightToLeft the label sits left of the line, so its width and a 5 px gap
                    // are subtracted.
                    c.drawText(s, XOffset + InFrame - rect.width() - 5, YOffset - ScaleBorder, Paint);
                }
                else
                {
                    c.drawText(s, XOffset + InFrame + 5, YOffset - ScaleBorder, Paint);
                }
            }
        }
    }
    /**
     * Draws two lines ThinLineWidth apart around the centre, one solid and one dashed. LeftToRight
     * dashes the left line and RightToLeft dashes the right one. Orientations 1 and 3 swap the
     * bitmap size to height x width. VisorXMargin is trimmed from both ends of each line. With
     * width 100 and ThinLineWidth 4, the lines sit at x=48 and x=52.
     */
    public static Bitmap DrawVisorBitmap(Paint Paint, int Orientation, int height, int width, int ThinLineWidth, int VisorXMargin, MainActivity.enumDirection direction) {
        Bitmap bitmap;
        Canvas c;
        if (Orientation != 1 && Orientation != 3) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            c = new Canvas(bitmap);
            if (direction == MainActivity.enumDirection.RightToLeft) {
                c.drawLine(Math.round(width / 2f - ThinLineWidth / 2f), VisorXMargin, Math.round(width / 2f - ThinLineWidth / 2f), height - VisorXMargin, Paint);
                // The dash effect stays on the passed Paint after return, so a caller that reuses
                // it gets dashed lines.
                Paint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
                c.drawLine(Math.round(width / 2f + ThinLineWidth / 2f), VisorXMargin, Math.round(width / 2f + ThinLineWidth / 2f), height - VisorXMargin, Paint);
            } else {
                c.drawLine(Math.round(width / 2f + ThinLineWidth / 2f), VisorXMargin, Math.round(width / 2f + ThinLineWidth / 2f), height - VisorXMargin, Paint);
                Paint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
                c.drawLine(Math.round(width / 2f - ThinLineWidth / 2f), VisorXMargin, Math.round(width / 2f - ThinLineWidth / 2f), height - VisorXMargin, Paint);
            }
            return bitmap;
        } else {
            bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            c = new Canvas(bitmap);
            if (direction == MainActivity.enumDirection.RightToLeft) {
                c.drawLine(Math.round(height / 2f - ThinLineWidth / 2f), VisorXMargin, Math.round(height / 2f - ThinLineWidth / 2f), width - VisorXMargin, Paint);
                Paint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
                c.drawLine(Math.round(height / 2f + ThinLineWidth / 2f), VisorXMargin, Math.round(height / 2f + ThinLineWidth / 2f), width - VisorXMargin, Paint);
            } else {
                c.drawLine(Math.round(height / 2f + ThinLineWidth / 2f), VisorXMargin, Math.round(height / 2f + ThinLineWidth / 2f), width - VisorXMargin, Paint);
                Paint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
                c.drawLine(Math.round(height / 2f - ThinLineWidth / 2f), VisorXMargin, Math.round(height / 2f - ThinLineWidth / 2f), width - VisorXMargin, Paint);
            }
            return bitmap;
        }
    }

    /**
     * Replaces both objects, discarding any earlier header and timestamps.
     */
    public static void NewResultsJSON() {
        ImageProcessing.ResultJSON = new JSONObject();
        ImageProcessing.FramesJSON = new JSONArray();
    }
    /**
     * JSONArray.put pads any gap with nulls when FrameNumber is beyond the current length, so
     * frames may be stored out of order. A negative index throws, and the exception is only
     * printed.
     */
    public static void PutTimestampIntoFramesJSON(int FrameNumber, long TimeStamp) {
        //По номеру кадра запихиваем в массив FramesJSON метку времени его съемки (timestamp)
        try {
            FramesJSON.put(FrameNumber,TimeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The null check only guards FramesJSON; ResultJSON is expected to exist, since NewResultsJSON
     * creates both.
     */
    public static void AttachFramesToResultJSON() {
        //Закрепляем в результирующем массиве JSONObject созданный ранее массив FramesJSON
        if (FramesJSON!=null)
        {
            try {
                ResultJSON.put("Frames",FramesJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * PhotoView requires minimum, medium and maximum scales to stay ordered on every setter. The
     * limits are first widened so setScale accepts the new value, and then they are tightened
     * around it. Scales outside (0, 5000] are ignored. For scale 0.5 the normal limits become 0.5,
     * 2.5 and 5.0. With an inactive subscription, medium and maximum sit only 0.01% and 0.02%
     * above the minimum, which keeps them ordered while leaving almost no zoom.
     */
    public static void SetResultImageZoom(float scale, PhotoView imageresultview) {
        if (scale>0 && scale<=5000) {
            imageresultview.getAttacher().setMinimumScale(0f);
            imageresultview.getAttacher().setMaximumScale(10010f);
            imageresultview.getAttacher().setMediumScale(5000f);
            imageresultview.getAttacher().setScale(scale, true);
            // This is set after setScale, while medium is still 5000, so the ordering holds at
            // each step.
            imageresultview.getAttacher().setMinimumScale(scale);
            if (MainActivity.IsSubscriptionVersion==true && MainActivity.UserSubscriptionIsActive==false) {
                imageresultview.getAttacher().setMediumScale(scale * (1f + 0.0001f));
                imageresultview.getAttacher().setMaximumScale(scale * (1f + 0.0002f));
            }
            else
            {
                imageresultview.getAttacher().setMediumScale(scale * MEDIUM_SCALE);
                imageresultview.getAttacher().setMaximumScale(scale * MAXIMUM_SCALE);
            }
        }
    }
    /**
     * RedrawCursor reads "Frame_width" as an int and "Direction" through enumDirection.valueOf, so
     * DirectionString must be an exact constant name.
     */
    public static void FillResultJSONHeader(String ApplicationName, String SiteName, String ApplicationVersion, int FrameWidth, String DirectionString, long StopwatchStart)
    {
        try {
            ResultJSON.put("Application",ApplicationName);
            ResultJSON.put("Site",SiteName);
            ResultJSON.put("Version",ApplicationVersion);
            ResultJSON.put("Frame_width",FrameWidth);
            ResultJSON.put("Direction",DirectionString);
            ResultJSON.put("StopwatchStart",StopwatchStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears the overlay and, unless recording or the view is not laid out yet, draws a fresh one
     * the size of ResultPhotoView. It places a vertical cursor line derived from how far the image
     * is scrolled, finds the frame under the cursor and writes that frame's timestamp beside the
     * line.
     */
    public static void RedrawCursor(PhotoView ImageResult, ImageView vCursor, MainActivity.enumState state, int ScaledBorderSize, FrameLayout ResultPhotoView) {
        vCursor.setImageResource(android.R.color.transparent);
        if (state!= MainActivity.enumState.Rec && ImageResult.getWidth() > 0 && ImageResult.getHeight() > 0) {
            RectF ImageResultContainer = ImageResult.getDisplayRect();
            float ResultDisplayRectPercentageWidth = 1f;
            int ResultDisplayRectWidth = (int) (ImageResult.getWidth() * ResultDisplayRectPercentageWidth);
            if (CursorBitmap != null) {
                CursorBitmap.recycle();
            }

            CursorBitmap = Bitmap.createBitmap(ResultPhotoView.getWidth(), ResultPhotoView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(CursorBitmap);

            // The display rect's left edge is 0 or negative while scrolled, so negating it gives
            // the scrolled distance in pixels.
            float XCursorOffset = -1f * ImageResultContainer.left;
            Matrix m = ImageResult.getImageMatrix();
            float[] values = new float[9];
            m.getValues(values);

            // The X scale of the image matrix is taken as the current display scale.
            float ImageScale = values[Matrix.MSCALE_X];
            float ResultBitmapScaledWidth = 1;
            Bitmap ResultBitmap = null;
            // If the drawable is not a BitmapDrawable, the cast fails and is caught. ResultBitmap
            // then stays null, so no label is drawn.
            try {
                ResultBitmap = ((BitmapDrawable) ImageResult.getDrawable()).getBitmap();
                ResultBitmapScaledWidth = ResultBitmap.getWidth() * ImageScale;
            } catch (Exception e) {
                e.printStackTrace();
            }
            float ScaledCursorBorderSize = ScaledBorderSize * ImageScale;

            // Map the scroll position of the result image onto the visible width
            if (ResultBitmapScaledWidth != ResultDisplayRectWidth) XCursorOffset = XCursorOffset * ResultDisplayRectWidth / (ResultBitmapScaledWidth - ResultDisplayRectWidth);

            canvas.drawLine(XCursorOffset, 0, XCursorOffset, ImageResult.getHeight(), CursorPaint);

            ImageResult.forceLayout();
            ImageResult.refreshDrawableState();
            ImageResult.buildDrawingCache();

            if (ImageProcessing.ResultJSON!=null) {

                if (ResultBitmap!=null) {
                    // Maps the cursor's share of the overlay width back onto the scaled bitmap: a
                    // cursor at 500 of 1000 on a 3000 px image gives 1500.
                    float ResultXOffset = XCursorOffset / CursorBitmap.getWidth() * ResultBitmapScaledWidth;
                    try {
                        // The on-screen width of one frame strip.
                        float ResultFrameImageOffset = ImageProcessing.ResultJSON.getInt("Frame_width") * ImageScale;
                        float ResultXOffsetCurrent = ResultXOffset;
                        String DirectionString = ImageProcessing.ResultJSON.getString("Direction");

                        Log.d("Cursor scroll", "ImageResult.getScale() : " + ImageScale);
                        Log.d("Cursor scroll", "ImageResult.getWidth() : " + ImageResult.getWidth());
                        Log.d("Cursor scroll", "DirectionString : " + DirectionString);
                        Log.d("Cursor scroll", "Scaled border size : " + ScaledCursorBorderSize);
                        Log.d("Cursor scroll", "ResultXOffset  : " + ResultXOffset);
                        Log.d("Cursor scroll", "ScaledResultBitmapWidth  : " + ResultBitmapScaledWidth);

                        JSONArray FramesJSON = ImageProcessing.ResultJSON.getJSONArray("Frames");
                        if (ResultFrameImageOffset>0 && DirectionString.equals("")==false) {
                            int CurrentFrameNumber = -1;

                            // For RightToLeft, frames run left to right, so the index is the
                            // offset divided by the strip width. With an 8 px strip and an offset
                            // of 100, this gives frame 12. An offset exactly at the right edge
                            // would land one past the end, so it is pinned to the last frame.
                            if (MainActivity.enumDirection.valueOf(DirectionString) == MainActivity.enumDirection.RightToLeft) {
                                if (ScaledCursorBorderSize==0) {
                                    CurrentFrameNumber = (int) Math.floor(ResultXOffset / ResultFrameImageOffset);
                                    if (ResultXOffset==ResultBitmapScaledWidth) {
                                        CurrentFrameNumber = FramesJSON.length() - 1;
                                    }
                                }
                                else
                                {
                                    // With a border, offsets inside half a border at either edge
                                    // leave the index at -1. Otherwise half a border is removed
                                    // before dividing.
                                    if (ResultXOffset > ScaledCursorBorderSize / 2f && ResultXOffset < ResultBitmapScaledWidth - ScaledCursorBorderSize / 2f) {
                                        ResultXOffsetCurrent = ResultXOffset - ScaledCursorBorderSize / 2f;
                                        CurrentFrameNumber = (int) Math.floor(ResultXOffsetCurrent / ResultFrameImageOffset);
                                    }
                                }
                            } else {
                                if (ScaledCursorBorderSize==0) {
                                    // For LeftToRight, frames run in reverse, so the index counts
                                    // from the right. With 800 px and 8 px strips, this gives 100
                                    // strips, and an offset of 100 gives 100-12-1=87. The right
                                    // edge maps to frame 0.
                                    CurrentFrameNumber = ((int) Math.ceil(ResultBitmapScaledWidth / ResultFrameImageOffset) - (int) Math.floor(ResultXOffset / ResultFrameImageOffset)) - 1;
                                    if (ResultXOffset==ResultBitmapScaledWidth) {
                                        CurrentFrameNumber = 0;
                                    }
                                }
                                else {
                                    if (ResultXOffset > ScaledCursorBorderSize / 2f && ResultXOffset < ResultBitmapScaledWidth - ScaledCursorBorderSize / 2f) {
                                        ResultXOffsetCurrent = ResultXOffset - ScaledCursorBorderSize / 2f;
                                        CurrentFrameNumber = (Math.round((ResultBitmapScaledWidth - ScaledCursorBorderSize) / ResultFrameImageOffset) - (int) Math.floor(ResultXOffsetCurrent / ResultFrameImageOffset))-1;
                                    }
                                }
                            }

                            String CurrentTimeStamp = "";
                            // An index of -1 means no label. An index past the end, or a null
                            // padding slot, makes getInt throw; the exception is caught below, so
                            // only the line is drawn.
                            if (CurrentFrameNumber>=0) {
                                CurrentTimeStamp = StringFunctions.MillisecondsToString(FramesJSON.getInt(CurrentFrameNumber), 2);
                            }
                            if (CurrentTimeStamp.equals("")==false) {
                                Rect rect = new Rect();
                                CursorPaint.getTextBounds(CurrentTimeStamp, 0, CurrentTimeStamp.length(), rect);

                                int w = rect.width();
                                // Moves the label to the left of the cursor when it would overrun
                                // the right edge, keeping a 5 px gap either way.
                                if (XCursorOffset < canvas.getWidth() - w - 5) {
                                    canvas.drawText(CurrentTimeStamp, XCursorOffset + 5, rect.height() + 10, CursorPaint);
                                } else {
                                    canvas.drawText(CurrentTimeStamp, XCursorOffset - 5 - w, rect.height() + 10, CursorPaint);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }


            // Set whether or not a label was drawn.
            vCursor.setImageBitmap(CursorBitmap);
        }
    }
    /**
     * Builds a paint by type. "FRAMETIMESTAMP" and unknown types share the first branch:
     * FrameWidth of 10 or less gives 14 px text and a 1 px stroke, anything wider gives 24 px and
     * 2 px, with centred text. SCALE and CURSOR get density-scaled text with the default left
     * alignment. VISOR sets only colour and stroke.
     */
    public static Paint SetPaint(int FrameWidth, String Type) {
        Paint p = new Paint();

        switch (Type) {
            case "FRAMETIMESTAMP":
            default:
                if (FrameWidth <= 10) {
                    p.setTextSize(14);
                    p.setStrokeWidth(1);
                } else {
                    p.setTextSize(24);
                    p.setStrokeWidth(2);
                }
                p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                p.setColor(ScaleColorSetting);
                p.setAntiAlias(true);
                p.setTextAlign(Paint.Align.CENTER);
                break;
            case "SCALE":
                p.setTextSize(20 * DisplayDensity);
                p.setStrokeWidth(2);
                p.setColor(ScaleColorSetting);
                p.setAntiAlias(true);
                p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                break;
            case "CURSOR":
                p.setColor(ScaleColorSetting);
                p.setTextSize(20 * DisplayDensity);
                p.setStrokeWidth(2);
                p.setAntiAlias(true);
                p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                break;
            case "VISOR":
                p.setColor(ScaleColorSetting);
                p.setStrokeWidth(2);
                break;
        }
        return p;
    }

    /**
     * Returns the capture width for codes 1 and 3, and the capture height for 0, 2 and any other
     * code.
     */
    public static int  FrameHeightAccordingToOrientation(int SensorCardinalDirection, int VideoCaptureHeight, int VideoCaptureWidth) {
        int FrameHeight = VideoCaptureHeight;
        switch (SensorCardinalDirection) {
            case 0:
                FrameHeight = VideoCaptureHeight;
                break;
            case 1:
                FrameHeight = VideoCaptureWidth;
                break;
            case 2:
                FrameHeight = VideoCaptureHeight;
                break;
            case 3:
                FrameHeight = VideoCaptureWidth;
                break;
        }
        return FrameHeight;
    }

}
