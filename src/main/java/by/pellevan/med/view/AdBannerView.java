package by.pellevan.med.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.common.ContextReference;

/**
 * The banner's container: a FrameLayout, made on the main thread, that holds one ad view at a
 * time. A new ad view replaces the one before; its callback hears onShown once the view is laid
 * out and on screen.
 */
public final class AdBannerView implements AdViewContainer {

    private static final int BANNER_HEIGHT_DP = 50;

    private final ContextReference _contextReference;
    private final MedHandler _mainHandler;

    private FrameLayout _frameMain;
    private View _adViewMain;
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListenerMain;

    public AdBannerView(ContextReference contextReference, MedHandler mainHandler) {
        _contextReference = contextReference;
        _mainHandler = mainHandler;
        _mainHandler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                getFrameMain();
            }
        });
    }

    /**
     * Main thread only; made on first use, so the order of the posted steps does not matter.
     */
    FrameLayout getFrameMain() {
        if (_frameMain == null) {
            Context context = _contextReference.getActivity();
            if (context == null) context = _contextReference.getAppContext();
            _frameMain = new FrameLayout(context);
        }
        return _frameMain;
    }

    @Override
    public void showAd(final View view, final Params params, final AdViewCallback callback) {
        _mainHandler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                FrameLayout frame = getFrameMain();
                stopWaitingForLayout();
                frame.removeAllViews();
                // A view that a plugin reuses may still sit in another container.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                frame.addView(view, layoutParams(params, frame.getContext()));
                waitForLayout(view, callback);
            }
        });
    }

    private static FrameLayout.LayoutParams layoutParams(Params params, Context context) {
        // BannerDefault is the only kind: the standard 50dp banner, as wide as the screen.
        int height = Math.round(BANNER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER);
    }

    private void waitForLayout(final View view, final AdViewCallback callback) {
        _adViewMain = view;
        _layoutListenerMain = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A listener left from a replaced view does nothing.
                if (_layoutListenerMain != this) return;
                if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
                stopWaitingForLayout();
                callback.onShown(view);
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListenerMain);
    }

    private void stopWaitingForLayout() {
        if (_layoutListenerMain != null) {
            ViewTreeObserver observer = _adViewMain.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnGlobalLayoutListener(_layoutListenerMain);
            _layoutListenerMain = null;
            _adViewMain = null;
        }
    }
}
