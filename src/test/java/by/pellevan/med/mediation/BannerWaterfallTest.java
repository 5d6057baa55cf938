/*
 * Takes a BannerWaterfall through a fill, a show, a hide and a refetch that gets no fill, with the
 * real Amazon and AppLovin init plugins behind it. A bus listener records each line item whose
 * show starts. That lets the test confirm the banner already on screen keeps reporting after the
 * waterfall has reset for the next fetch.
 */
package by.pellevan.med.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.AdType;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.MedTest;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.view.AdViewContainer;
import by.pellevan.med.view.BannerSize;

import com.amazon.device.ads.AdLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerWaterfallTest {

    @Test
    public void showsTheBannerOverTheContentHidesItAndResetsOnNoFill() throws Exception {
        MedTest t = new MedTest();
        // init() and start() are called directly, then the config gives Amazon an appId and
        // AppLovin an empty one.
        t.registry.initManager.init();
        t.registry.initManager.start();
        // AppLovin's init fails on the empty appId, so its banner is no fill.
        t.registry.config.setWaterfalls(WaterfallResponse.fromJson("{\"networks\":["
                + "{\"networkId\":\"Amazon\",\"configs\":{\"appId\":\"a\"}},{\"networkId\":\"AppLovin\",\"configs\":{\"appId\":\"\"}}]}"));
        WaterfallBus bus = new WaterfallBus(t.registry.handler, t.registry.serverLog);
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        bus.addListener(WaterfallBus.PRIORITY_CALLBACK, new WaterfallBus.Listener() {
            @Override
            public void onShowStarted(LineItem lineItem) {
                shown.add(lineItem.getId());
            }
        });
        BannerWaterfall banner = new BannerWaterfall(bus, t.registry);
        t.idle();

        // Amazon inits on its config alone, so its banner fills and can be shown.
        banner.fetch(new LineItem("amazon", "w", PluginNetwork.Amazon, AdType.Banner, "", null));
        t.idle();
        assertTrue(banner.canShowAd());
        banner.show(BannerPosition.BottomCenter);
        // The 100 ms step lets the view be laid out, so the size read below is the real one.
        t.idleFor(100);
        ViewGroup content = (ViewGroup) t.activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The view tree runs from content to the positioned layout, then a holder, then Amazon's
        // AdLayout.
        View ad = ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertTrue(ad instanceof AdLayout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
        // The width follows the content view and the height is 50.
        assertEquals(content.getWidth() + "x50", banner.getBannerSize().toString());
        assertEquals("[amazon]", shown.toString());

        banner.hide();
        t.idle();
        assertEquals(View.GONE, layout.getVisibility());

        // prepareRefetch comes before the next fetch.
        banner.prepareRefetch();
        banner.fetch(new LineItem("applovin", "w", PluginNetwork.AppLovin, AdType.Banner, "", null));
        t.idle();
        // No fill leaves the waterfall neither busy nor able to show, and the size goes back to
        // nil.
        assertFalse(banner.isBusy() || banner.canShowAd());
        assertEquals(BannerSize.nil, banner.getBannerSize());
        // The banner on screen stays in place through the refetch: its events still reach the bus.
        Field listener = AdLayout.class.getDeclaredField("_listener");
        listener.setAccessible(true);
        ((AdViewContainer.AdViewCallback) listener.get(ad)).onShown(ad);
        t.idle();
        assertEquals("[amazon, amazon]", shown.toString());
    }
}
