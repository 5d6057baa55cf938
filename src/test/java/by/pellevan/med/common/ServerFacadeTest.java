/*
 * Checks what a server fetch through ServerFacade does to the registry, and how auction line items
 * join and leave waterfall w1. fetch() asks with an empty request list and waits until either a
 * result or an error arrives, then returns whichever came. The main test runs against a local
 * MediationServer, adds an RtbManager after the first answer, and then drives the auction item
 * through a WaterfallBus. The other test points the registry at an address where nothing answers.
 */
package by.pellevan.med.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import by.pellevan.med.LineItem;
import by.pellevan.med.MedTest;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.rtb.RtbManager;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import mediationserver.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerFacadeTest {
    private MedTest _t;

    private Object fetch() {
        // A one-element array lets the anonymous mapping store the outcome; null means nothing has
        // arrived yet, which is what the wait polls.
        final Object[] got = {null};
        _t.registry.server.fetchWaterfalls(Collections.<WaterfallRequest>emptyList()).then(new Mapping<ServerFacade.FetchResult, Void>() {
            @Override
            public Result<Void> map(ServerFacade.FetchResult value) {
                got[0] = value;
                return result();
            }

            @Override
            public Result<Void> recover(Exception error) {
                got[0] = error;
                return result();
            }
        });
        _t.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got[0] != null;
            }
        });
        return got[0];
    }

    private LineItem item(int index) {
        return _t.registry.config.getWaterfallDataForId("w1").getLineItem(index);
    }

    private int size() {
        return _t.registry.config.getWaterfallDataForId("w1").size();
    }

    @Test
    public void answerUpdatesConfigInitAndRtbAuctions() throws Exception {
        final MediationServer server = MediationServer.fromJson(0, "{'waterfalls':[{'waterfallSid':'w1','adType':'Interstitial',"
                + "'lineItems':[{'lineitemSid':'a','networkId':'AppLovin'},{'lineitemSid':'b','networkId':'Vungle'}],"
                + "'rtbAuction':{'rtbOrder':1,'lineitemSid':'r','networkId':'Facebook'}}],"
                + "'networks':[{'networkId':'Amazon','configs':{'appId':'k'}}]}");
        try {
            _t = new MedTest(server.getBaseUrl());
            final Registry reg = _t.registry;
            final WaterfallBus bus = new WaterfallBus(reg.handler, reg.serverLog);
            reg.handler.post(new Runnable() {
                @Override
                public void run() {
                    // init() must have run for the fetched config to start Amazon, as the
                    // Initialized check after the fetch shows.
                    reg.initManager.init();
                }
            });
            assertTrue(fetch() instanceof ServerFacade.FetchResult);
            assertEquals("k", reg.config.getInitConfig(PluginNetwork.Amazon).get("appId").getAsString());
            assertEquals(InitManager.PluginState.Initialized, reg.initManager.getPluginState(PluginNetwork.Amazon));
            assertEquals(2, size()); // no hello yet: no auction

            reg.handler.post(new Runnable() {
                @Override
                public void run() {
                    RtbManager rtb = new RtbManager(reg);
                    // The RtbManager listens on the same bus the test emits on, so the item events
                    // below reach it.
                    rtb.init(bus);
                    reg.server.setRtbManager(rtb);
                }
            });
            _t.idle();
            _t.idleFor(10);
            // The next fetch must come after the server has a hello, or the answer would carry no
            // auction, as in the first fetch.
            _t.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !server.getHellos().isEmpty();
                }
            });
            fetch();
            // rtbOrder 1 places the auction item at index 1, between a and b, for three items in
            // all.
            LineItem first = item(1);
            assertEquals("b", item(2).getId());
            assertEquals("r", first.getId());
            assertTrue(first.getRtbToken().startsWith("bid-"));
            // A consumed auction item leaves the waterfall, which goes back to its two plain
            // items.
            bus.emitItemConsumed(first);
            _t.idle();
            assertEquals(2, size());

            fetch();
            LineItem second = item(1);
            // The error belongs to the first auction's item, while a newer fetch has already
            // brought a second one, so the second stays in place.
            bus.emitItemError(first, 1, "an older auction's item spends nothing");
            _t.idle();
            assertSame(second, item(1));
            // No fill on the current auction item removes it, just as consuming did.
            bus.emitItemNoFill(second);
            _t.idle();
            assertEquals(2, size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fetchFromAnUnreachableServerRejects() {
        _t = new MedTest();
        assertTrue(fetch() instanceof IOException);
        assertNull(_t.registry.config.getWaterfallDataForId("w1"));
    }
}
