// Stand-in for the youth banner library's OnBannerListener: called with the index of the page tapped.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
