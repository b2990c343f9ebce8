/*
 * Stand-in for Android, the host that runs gdService (here Robolectric): it starts the service with an Intent
 * as Android does, hands it the Intents that the project's receivers and activity start it with, and runs the
 * main thread until what is awaited has happened.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altavel.adsdk.gdService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public final class Android {
    private static final long TIMEOUT_MILLIS = 30000;

    private Android() {
    }

    /** Creates gdService and hands it intent, as startService does when the service does not run yet. */
    public static gdService startService(Intent intent) {
        return Robolectric.buildService(gdService.class, intent).create().startCommand(0, 1).get();
    }

    /** Hands the Intent that was last given to startService on to the running service; returns it. */
    public static Intent startNextService(gdService service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("no service was started");
        }
        // startId is always 2 here for every Intent handed on, whereas Android gives each start a
        // new, higher startId.
        service.onStartCommand(intent, 0, 2);
        return intent;
    }

    /** Runs the main thread until done holds; fails after 30 s. */
    public static void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
