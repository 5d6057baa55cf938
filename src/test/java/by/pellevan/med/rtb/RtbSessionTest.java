/*
 * Verifies that the RTB manager's hello carries the Facebook bidder token and that a failed hello
 * is retried 4 s later. The stub server is started and stopped, so MedTest points at an address
 * nobody answers. Once the retry shows up as the looper's next task, a new stub is started on the
 * same port. Advancing the clock to just before and then exactly to the 4000 ms mark shows when
 * the hello arrives.
 */
package by.pellevan.med.rtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import by.pellevan.med.MedTest;
import by.pellevan.med.mediation.WaterfallBus;

import com.facebook.ads.BidderTokenProvider;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import mediationserver.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtbSessionTest {
    @Test
    public void sendsTheFacebookTokenRetryingAFailedHelloAfter4s() throws Exception {
        MediationServer down = MediationServer.fromJson(0, "{}");
        // Stopped so the first hello fails; its port is kept and reused for the second server.
        down.stop();
        final MedTest t = new MedTest(down.getBaseUrl());
        t.registry.handler.post(new Runnable() {
            @Override
            public void run() {
                t.registry.initManager.init();
                new RtbManager(t.registry).init(new WaterfallBus(t.registry.handler, t.registry.serverLog));
            }
        });
        t.idle();
        t.idleFor(10);
        // The hello to the stopped server failed: its retry is the next task, 4 s on.
        t.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(t.registry.handler.getLooper()).getNextScheduledTaskTime().toMillis()
                        == SystemClock.uptimeMillis() + 4000;
            }
        });
        final MediationServer server = MediationServer.fromJson(down.getPort(), "{}");
        try {
            // At 3900 ms the retry has not run yet, so the new server has seen no hello.
            t.idleFor(3900);
            assertTrue(server.getHellos().isEmpty());
            t.idleFor(100);
            // The hello reaches the server outside the looper, so the check is repeated until one
            // has arrived.
            t.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !server.getHellos().isEmpty();
                }
            });
            JsonObject rtb = server.getHellos().get(0).getAsJsonObject("rtb");
            // The rtb object holds a single entry, the Facebook token.
            assertEquals(1, rtb.size());
            assertEquals(BidderTokenProvider.getBidderToken(t.activity), rtb.get("Facebook").getAsString());
        } finally {
            // Stops the second server even when an assertion fails.
            server.stop();
        }
    }
}
