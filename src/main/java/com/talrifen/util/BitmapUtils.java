/*
 * Static helpers around BitmapFactory and Bitmap that turn failures into null instead of throwing:
 * bounds-only probes of a file or stream, full decodes, a matrix transform and compression to
 * bytes. The probe methods fill only size and type data in the returned Options, which callers can
 * inspect before committing memory to a full decode. The decode and transform methods catch
 * OutOfMemoryError, log it and return null, and BitmapFactory itself returns null for data it
 * cannot decode.
 */
package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils
{
    private static final String LOGTAG                  = "talrifenBitmapUtils";

    public static Options getBitmapOption(String path)
    {
        try
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode reads only the header, allocates no pixels
            // and fills outWidth, outHeight and outMimeType; an unreadable file leaves the sizes
            // at -1.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            return opt;
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "getBitmapOption(String) error!", e);
            return null;
        }
    }
    
    public static Options getBitmapOption(InputStream is)
    {
        try
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // This consumes bytes from the stream, so decoding the same stream afterwards needs it
            // reset or reopened.
            BitmapFactory.decodeStream(is, null, opt);
            return opt;
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "getBitmapOption(String) error!", e);
            return null;
        }
    }

    public static Bitmap decodeFile(String path)
    {
        try
        {
            return BitmapFactory.decodeFile(path);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(LOGTAG, "decodeFile() OOM!");
            return null;
        }
    }

    public static Bitmap decodeStream(InputStream is)
    {
        try
        {
            return BitmapFactory.decodeStream(is);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(LOGTAG, "decodeStream() OOM!");
            return null;
        }
    }
    
    public static Bitmap decodeStream(InputStream is, Options opts)
    {
        try
        {
            return BitmapFactory.decodeStream(is, null, opts);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(LOGTAG, "decodeStream() OOM!");
            return null;
        }
    }

    public static Bitmap createBitmap(Bitmap source, Matrix m)
    {
        try
        {
            // Transforms the whole source by m with filtering on; a null source throws
            // NullPointerException, which this catch does not cover.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(LOGTAG, "createBitmap() OOM!");
            return null;
        }
    }

    public static byte[] compressBitmap(Bitmap bitmap, int formatType, int quality)
    {
        if (bitmap == null)
            return null;

        // Mapping: 1 gives PNG, 2 gives WEBP on API 14 and up and JPEG below, while 0 and any
        // other value give JPEG.
        CompressFormat targetCompressFormat = CompressFormat.JPEG;
        switch (formatType)
        {
        case 1: // PNG
            targetCompressFormat = CompressFormat.PNG;
            break;
        case 2: // WEBP
            targetCompressFormat = (android.os.Build.VERSION.SDK_INT >= 14) ? CompressFormat.WEBP : CompressFormat.JPEG;
            break;
        case 0: // JPEG
        default:
            targetCompressFormat = CompressFormat.JPEG;
            break;

        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // quality is passed through on the 0 to 100 scale and is ignored for lossless PNG; the
        // in-memory stream needs no close.
        bitmap.compress(targetCompressFormat, quality, bos);
        return bos.toByteArray();
    }
}
