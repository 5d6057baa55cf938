package by.pellevan.med.common;

import by.pellevan.med.AdType;
import by.pellevan.med.InterstitialListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.mediation.FullscreenWaterfall;
import by.pellevan.med.mediation.WaterfallBus;

/**
 * The interstitial or the rewarded placement: its waterfall's events, told to the app's
 * listeners; a RewardedListener also hears of the reward.
 */
public final class FullscreenPlacement<Listener extends InterstitialListener> extends PlacementLifecycle<Listener> {

    /**
     * Each instance builds its own waterfall for the given ad type.
     */
    public FullscreenPlacement(AdType adType, WaterfallBus bus, Registry registry) {
        super(new FullscreenWaterfall(adType, bus, registry), registry);
    }

    /**
     * Until the config installs the placement it hears nothing on the bus, so a show fails here.
     */
    @Override
    public void show() {
        if (_placement == null) {
            // Listeners hear this failure as they would any other failed show.
            fireShowFailed(String.format("No %s ad is ready to show", getAdType().toString()));
            return;
        }
        super.show();
    }

    @Override
    protected void onLineItemFetched(Listener listener, LineItem lineItem) {
        listener.onLoaded(lineItem);
    }

    @Override
    protected void onLineItemExpired(Listener listener, LineItem lineItem) {
        listener.onExpired(lineItem);
    }

    @Override
    protected void onLineItemStartShow(Listener listener, LineItem lineItem) {
        listener.onShown(lineItem);
    }

    @Override
    protected void onLineItemRewarded(Listener listener, LineItem lineItem) {
        // Interstitial listeners get nothing here: only a RewardedListener has onRewarded.
        if (listener instanceof RewardedListener) {
            ((RewardedListener) listener).onRewarded(lineItem);
        }
    }

    @Override
    protected void onLineItemDismissed(Listener listener, LineItem lineItem) {
        listener.onDismissed(lineItem);
    }

    @Override
    protected void onLineItemShowFailed(Listener listener, LineItem lineItem, String reason) {
        listener.onShowFailed(lineItem, reason);
    }
}
