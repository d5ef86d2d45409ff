// Stand-in for the Banner library's click listener (com.youth.banner 1.4.x, not served by any
// registry): told the position of the tapped page.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
