/*
 * Stand-in for the IronSource ad SDK, which no registry here serves: only the members MyAds calls.
 * No ad network runs. A loaded banner is a plain placeholder of one solid colour.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.ViewGroup;

public class IronSource {
    public enum AD_UNIT { BANNER }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /** Reports the placeholder as a loaded banner to the listener that was set. */
    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner.bannerListener != null) banner.bannerListener.onBannerAdLoaded();
    }

    /** Releases the banner: it leaves its parent. */
    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
    }
}
