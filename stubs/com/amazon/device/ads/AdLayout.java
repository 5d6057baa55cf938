// Stand-in for the Amazon ads SDK's banner view (a stand-in, not the real SDK): a plain View of the
// banner size; a load succeeds on the main looper, none after destroy.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {
    private final AdSize _size;
    private volatile AdListener _listener;
    private volatile boolean _destroyed = false;

    public AdLayout(Context context, AdSize size) {
        super(context);
        _size = size;
    }

    public void setListener(AdListener listener) {
        _listener = listener;
    }

    public void loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = _listener;
                if (!_destroyed && listener != null) {
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
                }
            }
        });
    }

    public void destroy() {
        _destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(_size.widthDp * density), widthMeasureSpec),
                resolveSize(Math.round(_size.heightDp * density), heightMeasureSpec));
    }
}
