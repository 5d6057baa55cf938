package by.pellevan.med.view;

import android.view.View;

/**
 * Where a banner plugin puts its ad view. Called on the main thread.
 */
public interface AdViewContainer {
    enum Params {
        BannerDefault
    }

    interface AdViewCallback {
        /**
         * The view is laid out and on screen, so its size is the real one.
         */
        void onShown(View view);
    }

    /**
     * onShown comes only after layout, so read the view's size in the callback, not when showAd
     * returns.
     */
    void showAd(View view, Params params, AdViewCallback callback);
}
