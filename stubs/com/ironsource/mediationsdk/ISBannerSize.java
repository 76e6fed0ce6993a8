/*
 * Stand-in for the IronSource ad SDK's banner size: only the member MyAds uses.
 */
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(50);

    final int heightDp;

    ISBannerSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
