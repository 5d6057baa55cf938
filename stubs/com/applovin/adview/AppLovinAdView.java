// Stand-in for the AppLovin SDK's banner view (a stand-in, not the real SDK): a plain View of the
// ad size that keeps the ad it renders.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View {
    private final AppLovinAdSize _size;
    private AppLovinAd _ad;
    private AppLovinAdClickListener _clickListener;
    private AppLovinAdViewEventListener _eventListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        _size = size;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        _clickListener = listener;
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
        _eventListener = listener;
    }

    /**
     * renderAd here only keeps the ad and draws nothing, unlike the AppLovin SDK, whose view
     * displays the rendered ad.
     */
    public void renderAd(AppLovinAd ad) {
        _ad = ad;
    }

    public void destroy() {
        _ad = null;
        _clickListener = null;
        _eventListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(_size.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(_size.getHeight() * density), heightMeasureSpec));
    }
}
