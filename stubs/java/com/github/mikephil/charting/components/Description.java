// Stand-in for MPAndroidChart's chart description (the chart library is published only on
// JitPack, which the build can't reach). The app only switches it off; it has no text here.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
