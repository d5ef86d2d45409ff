/*
 * Converts a bitmap into a printer raster block: each row becomes packed 1-bit pixels, and a
 * four-byte header is placed in front of them. The header holds the row width in bytes, a zero
 * byte, and the height as low and high bytes. decodeBitmap can first crop away the white border
 * and can double each pixel in both directions.
 */
package com.telnevex.printer.buidler;

import com.telnevex.printer.model.Bitmap;

public class PBConstants {

    /**
     * Recycles the original after a crop, so callers must not reuse the bitmap they passed in;
     * when no box is found (all positions -1), the original comes back untouched.
     */
    private static Bitmap cropWhiteRangeBitmap(Bitmap bitmap){
        int[] range = getCropRangePosition(bitmap);
        final int startX = range[0], endX = range[1], startY = range[2], endY = range[3];
        if(endX > startX && endY > startY){
            Bitmap b = Bitmap.createBitmap(bitmap, startX, startY, endX-startX, endY - startY);
            bitmap.recycle();
            return b;
        }
        return bitmap;
    }

    /**
     * Returns {startX, endX, startY, endY}, not x/y pairs. Each value is the first column or row
     * with a non-white pixel, scanning from the left, top, right and bottom edges.
     */
    private static int[] getCropRangePosition(Bitmap mBitmap) {
        // opaque white (0xFFFFFFFF)
        int white = -1;
        int[] pixel = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(pixel, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        int startX = -1, startY = -1;
        int endX = -1, endY = -1;
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Pixels are row-major with stride equal to width, so pixel (i, j) sits at j *
                // width + i.
                if (pixel[j * width + i] != white) {
                    startX = i;
                    break;
                }
            }
            if (startX > -1)
                break;
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (pixel[i * width + j] != white) {
                    startY = i;
                    break;
                }
            }
            if (startY > -1)
                break;
        }
        for (int i = width - 1; i > 0; i--) {
            for (int j = height - 1; j > 0; j--) {
                if (pixel[j * width + i] != white) {
                    endX = i;
                    break;
                }
            }
            if (endX > -1)
                break;
        }
        for (int i = height - 1; i > 0; i--) {
            for (int j = width - 1; j > 0; j--) {
                if (pixel[i * width + j] != white) {
                    endY = i;
                    break;
                }
            }
            if (endY > -1)
                break;
        }
        return new int[]{startX,endX,startY,endY};
    }

    public static byte[] decodeBitmap(Bitmap bmp){
        return decodeBitmap(bmp,false,false);
    }

    public static byte[] decodeBitmap(Bitmap bmp,boolean cropWhiteRange,boolean doubleHeightWidth){

        if(cropWhiteRange){
            bmp = cropWhiteRangeBitmap(bmp);
        }

        StringBuilder single = new StringBuilder();

        ByteBuffer byteBuffer = new ByteBuffer(1024);

        int bmpWidth = bmp.getWidth();

        int bmpHeight = bmp.getHeight();

        int p[] = new int[bmp.getWidth() * bmp.getHeight()];

        bmp.getPixels(p, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        int width = -1;

        ByteBuffer all = new ByteBuffer(32);

        for(int i = 0;i < bmpHeight;i++){

            for(int j = 0;j < bmpWidth;j++){

                int color = p[i * bmpWidth + j];
                int red = ((color  & 0x00FF0000 ) >> 16) ;
                int green = ((color & 0x0000FF00) >> 8) ;
                int blue = color & 0x000000FF;

                // A pixel is white, bit 0, only when red, green and blue all exceed 160; any
                // darker pixel becomes bit 1.
                if(red > 160 && green >160 && blue > 160)
                    if(doubleHeightWidth)
                        single.append("00");
                    else
                        single.append("0");
                else{
                    if(doubleHeightWidth)
                        single.append("11");
                    else
                        single.append("1");
                }

                // Bits arrive one or two at a time and the builder is cleared at 8 and at each row
                // end, so its length lands exactly on 8, with the first pixel in the high bit.
                if(single.length() == 8){
                    byteBuffer.add(Integer.valueOf(single.toString(), 2).byteValue());
                    single.delete(0, 8);
                }
            }

            // Pads the row's last byte with 0 bits: 100 pixels give 12 full bytes plus 4 bits, so
            // the row takes 13 bytes.
            if(single.length()>0){
                final int lackLen = 8 - single.length();
                for(int lack = 0; lack < lackLen;lack++)
                    single.append("0");
                byteBuffer.add(Integer.valueOf(single.toString(), 2).byteValue());
            }

            byte[] bytes = byteBuffer.getBytes();

            // Width comes from the first row, in bits; every row has the same byte count.
            if(width < 0){
                width = bytes.length * 8;
            }

            all.addBytes(bytes);

            if(doubleHeightWidth){

                all.addBytes(bytes);

            }

            single.delete(0, single.length());

            byteBuffer.clear();

        }

        ByteBuffer hdWidthBuffer = new ByteBuffer(64);

        hdWidthBuffer.addBytes(new byte[]{});

        // For example, 13-byte rows give width 104, so xl is "d", padded to "0d"; three hex digits
        // would mean more than 255 bytes, which aborts with null.
        String xl = Integer.toHexString(width % 8 == 0 ? width / 8 : (width / 8 + 1));

        if(xl.length() > 2){
            System.err.println("Print DecodeBitmap error 宽度超出 width is too large");
            return null;
        }else if(xl.length() == 1){
            xl = "0" + xl;
        }

        hdWidthBuffer.add(Integer.valueOf(xl,16).byteValue());

        hdWidthBuffer.add(Integer.valueOf("0",16).byteValue());

        if(doubleHeightWidth)
            bmpHeight *= 2;

        // With 300 rows, the low byte is 300 % 256 = 44 and the high byte is 1, so 13-byte rows
        // get the header 13, 0, 44, 1.
        String yl = Integer.toHexString(bmpHeight % 256);

        if(yl.length() == 1)
            yl = "0" + yl;

        String yh = Integer.toHexString(bmpHeight / 256);

        if(yh.length() == 1)
            yh = "0" + yh;

        hdWidthBuffer.add(Integer.valueOf(yl,16).byteValue());

        hdWidthBuffer.add(Integer.valueOf(yh,16).byteValue());

        all.insertBytes(hdWidthBuffer.getBytes());

        return all.getBytes();
    }

}
