/*
 * Platform-neutral bitmap contract; the static createBitmap forwards to the source bitmap's own
 * protected createBitmap, so each subclass decides how a region is cut out.
 */
package com.telnevex.printer.model;

/**
 * Android和小票机兼容的Bitmap类
 */
public abstract class Bitmap {
	
	protected abstract Bitmap createBitmap(int x, int y, int width, int height);
	
	public static Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height){
		return bitmap.createBitmap(x, y, width, height);
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void recycle();

	public abstract void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height);
	
	public abstract int getPixel(int x, int y);
}
