// Stand-in for androidx.renderscript (see RenderScript.java): forEach copies the input unchanged.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * The radius is ignored here; RenderScript blurs by it and throws outside (0, 25].
     */
    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        System.arraycopy(input.pixels, 0, output.pixels, 0, Math.min(input.pixels.length, output.pixels.length));
    }
}
