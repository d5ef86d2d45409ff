/*
 * Adapts an android.graphics.Bitmap to the model Bitmap type so the printing code can read sizes
 * and pixels without touching Android types. Each accessor checks for a null wrapped bitmap. Size
 * and pixel reads then return -1, isRecycled returns false and recycle does nothing, while
 * getPixels and createBitmap throw NullPointerException.
 */
package com.telnevex.printer.android;

import com.telnevex.printer.model.Bitmap;

public class AndroidBitmap extends Bitmap{
    private android.graphics.Bitmap bitmap;

    public AndroidBitmap(android.graphics.Bitmap bitmap){
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public int getPixel(int x, int y) {
        // For a null bitmap the -1 result equals the ARGB value 0xFFFFFFFF, which PBConstants
        // treats as opaque white.
        return bitmap != null ? bitmap.getPixel(x,y) : -1;
    }

    @Override
    public void getPixels(int[] pixel, int offset, int stride, int x, int y, int width, int height) {
        if(bitmap != null){
            bitmap.getPixels(pixel,offset,stride,x,y,width,height);
        }else{
            throw new NullPointerException("bitmap is null");
        }
    }

    public boolean isRecycled() {
        return bitmap != null ? bitmap.isRecycled() : false;
    }

    @Override
    public void recycle() {
        // The isRecycled check skips the call on a bitmap that has already been released.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    @Override
    protected Bitmap createBitmap(int x, int y, int width, int height) {
        if(bitmap != null){
            return new AndroidBitmap(android.graphics.Bitmap.createBitmap(bitmap,x,y,width,height));
        }else{
            throw new NullPointerException("bitmap is null");
        }
    }

    /**
     * Returns the wrapped instance itself, so recycling it also affects this wrapper.
     */
    public android.graphics.Bitmap getBitmap() {
        return bitmap;
    }
}
