// Stand-in for jp.wasabeef's fresco-processors BlurPostprocessor, which no registry here serves:
// it blurs the image with Fresco's own pure-Java box blur.
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.imagepipeline.filter.IterativeBoxBlurFilter;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostprocessor extends BasePostprocessor {

    private final int radius;

    public BlurPostprocessor(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public void process(Bitmap dest, Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        dest.setPixels(pixels, 0, w, 0, 0, w, h);
        IterativeBoxBlurFilter.boxBlurBitmapInPlace(dest, 3, radius);
    }
}
