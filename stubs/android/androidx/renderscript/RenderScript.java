// Stand-in for androidx.renderscript, a GPU/CPU compute renderer that is not served: the four
// classes AppManager.blurImage calls. The "blur" copies the input pixels to the output unchanged.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
