package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.AdServer;

// Runs the app against the stand-ins: the ad server on 127.0.0.1, the networks, the engine's bridge.
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    protected AdServer server;

    // placements in the ad server's config format; single quotes stand for double quotes
    protected AdServer startServer(String placements) {
        server = AdServer.start(placements.replace('\'', '"'));
        // Set before launch(), so the app started afterwards reads this server's address.
        System.setProperty("ad.server", server.getUrl());
        // Cleared so that scripts left by an earlier test cannot satisfy scriptContains.
        CocosJavascriptJavaBridge.scripts.clear();
        return server;
    }

    protected AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    // idles the main looper, in step with real time, until the condition holds (at most 10 s)
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Sleeping lets the server and network threads run, and idling moves the looper clock on
        // by the same 10 ms so posted delays fire.
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Advances in 10 ms steps, rounding up: 25 ms runs three steps, 30 ms in all.
     */
    protected void idleFor(long millis) throws Exception {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * True once any script passed to the engine bridge contains the text; meant for waitFor.
     */
    protected Callable<Boolean> scriptContains(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String script : CocosJavascriptJavaBridge.scripts) {
                    if (script.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
