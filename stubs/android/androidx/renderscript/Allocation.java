// Stand-in for androidx.renderscript (see RenderScript.java): an allocation holds its bitmap's pixels.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int[] pixels;

    private Allocation(int[] pixels) {
        this.pixels = pixels;
    }

    /**
     * Unlike RenderScript, nothing checks that the bitmap's size matches; RenderScript throws on a
     * mismatch.
     */
    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new Allocation(pixels);
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.isMutable()) {
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
