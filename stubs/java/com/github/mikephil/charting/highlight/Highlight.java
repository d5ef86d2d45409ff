// Stand-in for MPAndroidChart's Highlight (the chart library is published only on JitPack, which
// the build can't reach): names the slice to move out; the app only ever passes null.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
