/*
 * Gives each Robolectric test a fresh LotteryServer, reached by setting the JVM http proxy
 * properties to its port. It also offers helpers to find views, simulate GPS fixes, grant
 * permissions, switch connectivity, bind the device and wait for asynchronous work. setUpApp and
 * tearDownApp run around every test, and tearDownApp also clears static app state so tests do not
 * see each other's.
 */
package com.quarero.carnet.lottery;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.presenter.Config;
import com.quarero.carnet.lottery.upgrade.UpgradeConfig;
import com.quarero.carnet.lottery.upgrade.UpgradePresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.LotteryServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against stubs/server/LotteryServer, reached through the JVM's http proxy
 * properties as in a run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * These are the permissions grantPermissions gives: fine location and writes to external
     * storage.
     */
    protected static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected Application app;
    protected LotteryServer server;
    /**
     * Holds the timestamp of the last simulated fix in ms, starting at 0 for each test instance.
     */
    private long fixTime;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with default server settings, and a test can swap them by calling
        // startServer.
        startServer(new Properties());
    }

    @After
    public void tearDownApp() throws Exception {
        // The app keeps these in static fields, which outlive a test: a check under way ends first.
        Field instance = UpgradePresenter.class.getDeclaredField("mInstance");
        Field checking = UpgradePresenter.class.getDeclaredField("isChecking");
        instance.setAccessible(true);
        checking.setAccessible(true);
        Object presenter = instance.get(null);
        if (presenter != null) {
            // Waiting until the check ends keeps its late callbacks out of the next test. Clearing
            // mInstance then drops the presenter this test used.
            waitFor(() -> !checking.getBoolean(presenter));
        }
        instance.set(null, null);
        server.stop();
        // Resets other static values tests may change: the download flag, a time threshold of
        // 600000 ms (ten minutes) and a distance threshold of 1000.
        UpgradeConfig.isDownloading = false;
        Config.timeThreshold = 10 * 60 * 1000;
        Config.distanceThreshold = 1000f;
    }

    protected void startServer(Properties settings) throws IOException {
        // Any running server is stopped first, so only one holds a port.
        if (server != null) {
            server.stop();
        }
        // Port 0 asks for a free port, which is read back through server.port().
        server = LotteryServer.start(0, settings);
        // Pointing the proxy at the server sends the app's http calls to it, whatever host they
        // name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * A GPS fix 3 s after the one before.
     */
    protected void fix(double latitude, double longitude, float speed) {
        // Each fix comes three seconds after the last. The first has time 3000 ms and elapsed
        // realtime 3,000,000,000 ns, and the next has 6000 ms.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        fixTime += 3000;
        location.setTime(fixTime);
        location.setElapsedRealtimeNanos(fixTime * 1000000);
        // The looper clock moves three seconds before the fix and pending work runs after it, so
        // timers and listeners see matching time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Binds this device to acctNo as the phone side does, with the code the app gets.
     */
    protected void bindDevice(String acctNo) throws Exception {
        // A one-element array lets the anonymous listener hand the check code back to this method.
        final String[] code = new String[1];
        ApiManager.getDeviceBindInfo(app, new ApiManager.BindInfoListener() {
            @Override
            public void onGetInfo(String qrUrl, String checkCode) {
                code[0] = checkCode;
            }

            @Override
            public void onFailed(String msg) {
                fail(msg);
            }
        });
        waitFor(() -> code[0] != null);
        // Plays the phone side by calling the bind endpoint through the proxy. The whole reply
        // becomes the assertion message.
        String answer = get("http://pro.lottery-api.example/QylInterface/phone/bindDevice.do?checkCode="
                + code[0] + "&acctNo=" + acctNo);
        assertTrue(answer, answer.contains("0000"));
    }

    protected static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token, and an empty body makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Runs the main looper until the condition holds, while the app's calls to the server end.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs callbacks posted to the main thread, such as OkHttp results. The short
            // sleep lets server and network threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
