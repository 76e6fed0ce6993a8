/*
 * Shows an IronSource banner ad: the constructor initialises the SDK for banners, creates the
 * banner, adds it to the given container and loads it. The listener shows it once loaded, and
 * destroy releases it, as MainActivity does in onStop.
 */
package com.example.megaj.tunermain;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class MyAds {
    Activity currentActivity = null;

    final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    private boolean activityVisible = true;
    final ISBannerSize BANNER_SIZE = ISBannerSize.BANNER;

    IronSourceBannerLayout banner;

    public MyAds(Activity activ, FrameLayout bc)
    {
        currentActivity = activ;
        // The SDK is initialised for the banner unit before createBanner and loadBanner use it.
        IronSource.init(currentActivity, APP_KEY, IronSource.AD_UNIT.BANNER);
        banner = IronSource.createBanner(currentActivity, BANNER_SIZE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the banner beneath any other children of the container, at full width.
        bc.addView(banner, 0, layoutParams);
        // Set before loadBanner so the load result reaches this listener.
        banner.setBannerListener(bannerListener);
        IronSource.loadBanner(banner);
    }

    public void destroy()
    {
        IronSource.destroyBanner(banner);
    }

    public void setActivityVisible(boolean aVisible)
    {
        this.activityVisible = aVisible;
    }

    BannerListener bannerListener = new BannerListener() {
        @Override
        public void onBannerAdLoaded() {

            banner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError error) {

        }

        @Override
        public void onBannerAdClicked() {

        }

        @Override
        public void onBannerAdScreenPresented() {

        }

        @Override
        public void onBannerAdScreenDismissed() {

        }

        @Override
        public void onBannerAdLeftApplication() {

        }
    };
}
