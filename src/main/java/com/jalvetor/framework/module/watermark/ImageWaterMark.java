/*
 * Tiles faint text over a bitmap as a watermark. Both methods draw the text plus four spaces along
 * rows, stepping translateX pixels across and dropping translateY pixels when a row passes the
 * width. They stop once past the height or after 1000 draws. waterMarkIv draws onto a new
 * ARGB_8888 copy and shows it in an ImageView, while waterMark draws onto the bitmap it receives
 * and returns that same object.
 */
package com.jalvetor.framework.module.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class ImageWaterMark {

    public static void waterMarkIv(ImageView srciv ,Bitmap orignalImg, String text, int textSize, int translateX, int translateY){
        if(orignalImg != null){

            int w = orignalImg.getWidth();
            int h = orignalImg.getHeight();
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(orignalImg, 0, 0, null);

            Paint paint = new Paint();
            paint.setColor(Color.DKGRAY);
            // Must follow setColor, because setColor replaces the alpha too; 40 of 255 keeps the
            // text faint.
            paint.setAlpha(40);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setUnderlineText(false);

            // 텍스트를 가로 translateX, 세로 translateY 간격으로 반복 출력
            int xtv = 0;
            int ytv = 0;

            // Trace with w=300, translateX=100, translateY=50: draws at x=100, 200 and 300 on y=0,
            // then 400 > 300 moves to (0,50). The 1000 cap ends the loop even when a step is zero
            // or negative.
            for(int i=0; i<1000; i++){
                xtv += translateX;

                if(xtv>w){
                    ytv += translateY;
                    xtv = 0;
                }

                if(ytv > h) break;
                canvas.drawText(text+"    ", xtv, ytv, paint);
            }

            srciv.setImageBitmap(result);
            srciv.invalidate();
            srciv.requestFocus();
            System.gc();

        }
    }


    public static Bitmap waterMark(Bitmap orignalImg, String text, int textColor, int textSize, int translateX, int translateY){
        // result is the input itself, so the input must be mutable, since a Canvas on an immutable
        // bitmap throws IllegalStateException.
        Bitmap result = orignalImg;
        int w = orignalImg.getWidth();
        int h = orignalImg.getHeight();
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(orignalImg, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(textColor);
        // Overrides whatever alpha textColor carried with 50 of 255, which is why it comes after
        // setColor.
        paint.setAlpha(50);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setUnderlineText(false);

        // 텍스트를 가로 translateX, 세로 translateY 간격으로 반복 출력
      int xtv = 0;
      int ytv = 0;

      for(int i=0; i<1000; i++){
          xtv += translateX;

          if(xtv>w){
              ytv += translateY;
              xtv = 0;
          }

          if(ytv > h) break;
          canvas.drawText(text+"    ", xtv, ytv, paint);
      }

        System.gc();
        return result;
    }
}
