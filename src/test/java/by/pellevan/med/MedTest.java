package by.pellevan.med;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.InitAdapter;
import by.pellevan.med.plugins.RtbAdapter;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the library's tests: an activity in front, a Registry on it, and ways to let the main
 * and library loopers (and the HTTP thread) run.
 */
public final class MedTest {
    public final ActivityController<Activity> controller;
    public final Activity activity;
    public final Registry registry;
    private Mediation mediation;

    public MedTest() {
        // Nothing is expected to listen on local port 9, so fetches fail with an IOException (see
        // fetchFromAnUnreachableServerRejects).
        this("http://127.0.0.1:9");
    }

    public MedTest(String serverUrl) {
        // Runs before the Registry is built, so no list left by an earlier test reaches this one.
        resetPluginLists();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        registry = new Registry(activity, "test-app-key", serverUrl);
    }

    /**
     * InitAdapter and RtbAdapter keep their lists for the process; each test starts them anew.
     */
    public static void resetPluginLists() {
        try {
            for (Class<?> type : new Class<?>[] {InitAdapter.class, RtbAdapter.class}) {
                Field field = type.getDeclaredField("_adapters");
                field.setAccessible(true);
                // The field is static, so the target is null; the list itself is set to null, not
                // emptied.
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the library on this activity as the app does; idle() then also runs its thread.
     */
    public Mediation mediation(String serverUrl) {
        mediation = new Mediation(activity, "test-app-key", serverUrl);
        return mediation;
    }

    /**
     * Runs what is due on the main and library loopers until both are quiet.
     */
    public void idle() {
        // Twenty rounds, because work on one looper can post to the other; anything that keeps
        // reposting after that stays queued.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(registry.handler.getLooper()).idle();
            if (mediation != null) {
                // The Mediation builds its own Registry, whose looper is apart from the test
                // registry's.
                shadowOf(mediation.getRegistry().handler.getLooper()).idle();
            }
        }
    }

    /**
     * Moves the clock on, running what falls due on both loopers.
     */
    public void idleFor(long millis) {
        // Steps of at most 100 ms, idling between them. The loop rounds up to whole steps: 250 ms
        // runs 100+100+100 = 300 ms; 0 or less runs nothing.
        long step = Math.min(millis, 100);
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            idle();
        }
    }

    /**
     * Idles until the condition holds, for work that also waits on the HTTP thread.
     */
    public void await(Callable<Boolean> condition) {
        try {
            // Up to 500 tries with real 10 ms sleeps, about 5 s, since the HTTP thread runs on
            // real time, not the looper clock.
            for (int i = 0; i < 500; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }
}
