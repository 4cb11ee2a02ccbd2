// Stand-in for androidx.renderscript (see RenderScript.java).
package androidx.renderscript;

public class Element {

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
