package com.jalvetor.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

/**
 * 
 * 비트맵 관련 
 */
public class NWBitmapUtil {

	/**
	 * 
	 * background image 사이즈 리사이징
	 * @param context 컨텍스트
	 * @param drawable_id 대상 drawable id
	 * @param st_x 가변할 가로 사이즈
	 * @param st_y 가변할 세로 사이즈
	 * @return 사이즈 변경한 image
	 */
	public static BitmapDrawable resImageSizeChange(Context context, int drawable_id, int st_x, int st_y){
		Bitmap resized = null;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable_id);
		
    	int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
    	float scaleWidth = ((float)st_x/width);
    	float scaleHeight = ((float)st_y/height);
    	
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        resized = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return new BitmapDrawable(resized);	
	}
}
