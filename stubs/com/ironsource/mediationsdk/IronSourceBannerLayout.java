/*
 * Stand-in for the IronSource ad SDK's banner view: a plain placeholder of one solid colour at banner
 * height. It starts hidden, as a banner does until an ad has loaded.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    BannerListener bannerListener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight((int) (size.heightDp * activity.getResources().getDisplayMetrics().density));
        setVisibility(GONE);
    }

    public void setBannerListener(BannerListener listener) {
        bannerListener = listener;
    }
}
