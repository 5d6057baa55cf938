/*
 * Adapts the banner waterfall to the shared placement lifecycle: show and hide are queued onto the
 * library handler, and each waterfall event becomes the matching BannerListener call.
 */
package by.pellevan.med.common;

import by.pellevan.med.BannerListener;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.mediation.BannerWaterfall;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.view.BannerSize;

/**
 * The banner placement: shows the loaded banner at a position over the activity, hides it, and
 * tells the app's listeners.
 */
public final class BannerPlacement extends PlacementLifecycle<BannerListener> {
    /**
     * Kept with its concrete type for show, hide and getBannerSize.
     */
    private final BannerWaterfall _banner;

    public BannerPlacement(WaterfallBus bus, Registry registry) {
        this(new BannerWaterfall(bus, registry), registry);
    }

    /**
     * Lets one waterfall instance reach both the superclass and the field.
     */
    private BannerPlacement(BannerWaterfall banner, Registry registry) {
        super(banner, registry);
        _banner = banner;
    }

    public void show(final BannerPosition position) {
        // Returns at once; the banner is shown later on the library thread.
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                _banner.show(position);
            }
        });
    }

    public void hide() {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                _banner.hide();
            }
        });
    }

    /**
     * Not posted, unlike show and hide, so it is answered on the caller's thread.
     */
    public BannerSize getBannerSize() {
        return _banner.getBannerSize();
    }

    @Override
    protected void onLineItemFetched(BannerListener listener, LineItem lineItem) {
        listener.onLoaded(lineItem);
    }

    @Override
    protected void onLineItemExpired(BannerListener listener, LineItem lineItem) {
        listener.onExpired(lineItem);
    }

    @Override
    protected void onLineItemStartShow(BannerListener listener, LineItem lineItem) {
        listener.onShown(lineItem);
    }

    /**
     * Rewards and dismissals have no BannerListener callback, so both are ignored.
     */
    @Override
    protected void onLineItemRewarded(BannerListener listener, LineItem lineItem) {
    }

    @Override
    protected void onLineItemDismissed(BannerListener listener, LineItem lineItem) {
    }

    @Override
    protected void onLineItemShowFailed(BannerListener listener, LineItem lineItem, String reason) {
        listener.onShowFailed(lineItem, reason);
    }
}
