/*
 * Decodes encoded image bytes and uploads them as level 0 of a GL texture with linear filtering
 * and edge clamping, scaling them to xRes by yRes when the size differs.
 */
package com.lorbeza.gameengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Utils
{
	public static boolean loadImage(byte[] imageData, int imageSize, int texID, int xRes, int yRes)
	{
		try
		{
			// Undecodable data yields a null bitmap, whose use below throws and makes the method
			// return false.
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageSize);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
			
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			
			if (bitmap.getWidth() != xRes || bitmap.getHeight() != yRes)
			{
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, xRes, yRes, true);
				
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, resizedBitmap, 0);
				resizedBitmap.recycle();
			}
			else
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		
			bitmap.recycle();
		}
		catch(Exception e)
		{
			return false;
		}
		// True only when nothing threw and glGetError has no error pending, which includes errors
		// left by earlier GL calls on this context.
		return GLES20.glGetError() == GLES20.GL_NO_ERROR;
	}
	
}
