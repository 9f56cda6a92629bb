/*
 * Exercises the download speed test. A local HttpServer on a free loopback port serves a 4096-byte
 * body but waits on a latch before answering, so the download stays running until a test or @After
 * releases it; the activity's mURLs is pointed at that server by reflection. ShadowTrafficStats
 * supplies received byte totals and the main looper is advanced by hand, so each second's speed
 * comes from known numbers.
 */
package htmt.changedns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "htmt.changedns")
public class SpeedTest {
    /**
     * Count 1: one countDown lets every waiting request through.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private MainActivity a;

    /** Serves the test image from this machine once the test releases it. */
    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port; the actual port is read back when mURLs is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // If nothing releases the latch, the wait ends after 10 seconds and the body is
                // sent anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer at once
            }
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        a = Phone.start();
        ReflectionHelpers.setField(a, "mURLs", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/m100.jpg"});
    }

    @After
    public void stop() {
        // The release comes before stop so a handler thread still waiting can finish and stop(0)
        // closes at once.
        release.countDown();
        server.stop(0);
    }

    private String title() {
        return ((TextView) a.findViewById(R.id.header_text)).getText().toString();
    }

    private Button speed() {
        return a.findViewById(R.id.btntrafficstats);
    }

    /** Starts the test and lets one second pass with 20 KB received. */
    private void runOneSecond() {
        // Received bytes go from 1000 to 1000 + 20480 across one second: 20480 bytes per second
        // divided by 1024 shows as 20.00 Kb/s.
        ShadowTrafficStats.setTotalRxBytes(1000);
        speed().performClick();
        ShadowTrafficStats.setTotalRxBytes(1000 + 20 * 1024);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void awaitEnd() throws InterruptedException {
        // Polls for up to 1000 × 10 ms = 10 s, running the looper each time so the finished
        // download's posted work can clear running.
        for (int i = 0; i < 1000 && a.running; i++) {
            Thread.sleep(10);
            Phone.idle();
        }
    }

    @Test
    public void speedIsShownEachSecondUntilStopped() {
        runOneSecond();
        assertEquals("Download speed: 20.00 Kb/s", title());
        assertEquals("Stop", speed().getText().toString());
        assertFalse(a.findViewById(R.id.btnapply).isEnabled());

        // A second click stops the test: the title returns, the last speed is toasted and apply is
        // enabled again.
        speed().performClick();
        assertEquals("Wifi Settings - \"HomeNet\"", title());
        assertEquals("Download speed: 20.00 Kb/s", ShadowToast.getTextOfLatestToast());
        assertEquals("Speed", speed().getText().toString());
        assertTrue(a.findViewById(R.id.btnapply).isEnabled());
    }

    @Test
    public void endOfTheDownloadRestoresTheTitle() throws Exception {
        runOneSecond();
        release.countDown();
        awaitEnd();
        assertFalse(a.running);
        assertEquals("Wifi Settings - \"HomeNet\"", title());
        assertEquals("Download speed: 20.00 Kb/s", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableSourceOrUnsupportedCountersAreReported() throws Exception {
        // With no byte totals set in ShadowTrafficStats, the activity reports unsupported counters
        // in a dialog and does not start.
        speed().performClick();
        assertTrue(Phone.message().contains("does not support traffic stat monitoring"));
        assertFalse(a.running);

        // With the server stopped, the download cannot connect and the test ends with the toast.
        server.stop(0);
        runOneSecond();
        awaitEnd();
        assertEquals("Can't connect to your network!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyStopsTheTestQuietlyAndCloses() {
        runOneSecond();
        // Back during a test stops it without a toast and finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.running);
        assertTrue(a.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
