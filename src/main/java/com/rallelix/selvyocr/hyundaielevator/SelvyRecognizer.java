/*
 * Wraps a native OCR library in one lazily created shared instance whose public methods forward to
 * native counterparts. recognize screens out unusable bitmaps before passing the image to native
 * code.
 */
package com.rallelix.selvyocr.hyundaielevator;

import android.graphics.Bitmap;
import android.util.Log;

public class SelvyRecognizer {

    static {
        // Runs once when the class is first initialized; the native methods below need the library
        // loaded.
        System.loadLibrary("selvyocr-lib");
    }

    private native void nInitialize();
    private native String nRecognize(Bitmap bmp, int param1, boolean param2, String param3);
    private native void nFinalize();
    private native String nGetResultJson();

    private SelvyRecognizer() {
    }

    private static SelvyRecognizer mInstance = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SelvyRecognizer getInstance() {
        if (mInstance == null) {
            mInstance = new SelvyRecognizer();
        }
        return mInstance;
    }


    public void initialize() {
        nInitialize();
    }

    public String recognize(Bitmap bmp, int param1, boolean param2, String param3) {
        // A recycled bitmap's pixels are unusable, so it gets the fixed failure string without
        // reaching native code.
        if( bmp == null || bmp.isRecycled() ) {
            Log.e("SELVAS", "bitmap is null");

            return "[{'result':'fail'}]";
        }

        Log.e("SELVAS", "BEGIN");
        String res  = nRecognize(bmp, param1, param2, param3);
        Log.e("SELVAS", "END");
        return res;
    }

    @Override
    public void finalize() {
        nFinalize();
    }

    public String resultJson() {
        return nGetResultJson();
    }
}
