package by.pellevan.med.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.LogLevel;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.log.ConsoleLog;

import java.lang.ref.WeakReference;

/**
 * Places the banner over the activity's content: a FrameLayout added to android.R.id.content,
 * as wide as the screen, at the top or bottom as the position says. It starts hidden. All work
 * happens on the main thread.
 */
public final class AdBannerLayout {

    private final WeakReference<Activity> _activity;
    private final MedHandler _mainHandler;

    private BannerPosition _positionMain;
    private FrameLayout _layoutMain;

    public AdBannerLayout(Activity activity, final BannerPosition position, MedHandler mainHandler) {
        _activity = new WeakReference<>(activity);
        _mainHandler = mainHandler;
        _mainHandler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _positionMain = position;
                getLayoutMain();
            }
        });
    }

    public void setPosition(final BannerPosition position) {
        _mainHandler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _positionMain = position;
                FrameLayout layout = getLayoutMain();
                if (layout != null) layout.setLayoutParams(layoutParams(position));
            }
        });
    }

    /**
     * Puts the banner view's container into this layout, in place of the one before.
     */
    public void setView(final AdBannerView view) {
        _mainHandler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout = getLayoutMain();
                if (layout == null) return;
                FrameLayout frame = view.getFrameMain();
                layout.removeAllViews();
                if (frame.getParent() instanceof ViewGroup) {
                    ((ViewGroup) frame.getParent()).removeView(frame);
                }
                layout.addView(frame, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }

    public void setVisibility(final boolean visible) {
        _mainHandler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout = getLayoutMain();
                if (layout == null) return;
                layout.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Stays over views that the app added to its content later.
                if (visible) layout.bringToFront();
            }
        });
    }

    /**
     * Made and attached on first use; null while there is no activity to attach to.
     */
    private FrameLayout getLayoutMain() {
        if (_layoutMain == null) {
            Activity activity = _activity.get();
            if (activity == null) {
                ConsoleLog.log(LogLevel.Warning, "AdBannerLayout has no activity to place the banner in");
                return null;
            }
            _layoutMain = new FrameLayout(activity);
            _layoutMain.setVisibility(View.GONE);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(_layoutMain, layoutParams(_positionMain));
        }
        return _layoutMain;
    }

    private static FrameLayout.LayoutParams layoutParams(BannerPosition position) {
        int vertical = position == BannerPosition.TopCenter ? Gravity.TOP : Gravity.BOTTOM;
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, vertical | Gravity.CENTER_HORIZONTAL);
    }
}
