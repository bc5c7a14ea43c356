/*
 * Runs ProgressService against the test server and feeds it fixes through the LocationClient stub.
 * A stop (a fix, then one about 1.1 km further with 0 as third argument) is sent, and the reply is
 * shown as a CreditDialog. While offline, the stop is kept in the sp_gps preferences and resent
 * when a connectivity broadcast arrives. The thresholds come from the server's stop setting, which
 * start sets.
 */
package com.quarero.carnet.lottery;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.quarero.carnet.lottery.presenter.Config;
import com.quarero.carnet.lottery.utils.LocationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProgressServiceTest extends AppTestBase {
    /**
     * Shared by stop and cachedLatitude, it grows by 0.01° with every stop, so each stop lies
     * about 1.1 km north of the last one.
     */
    private double latitude = 30.0;

    private ServiceController<ProgressService> start() throws Exception {
        Properties settings = new Properties();
        // 0_100 gives a time threshold of 0 and a distance threshold of 100. start waits for the
        // first value, and the first test asserts the second.
        settings.setProperty("stop", "0_100");
        startServer(settings);
        ServiceController<ProgressService> controller = Robolectric.buildService(ProgressService.class).create().startCommand(0, 1);
        waitFor(() -> Config.timeThreshold == 0);
        return controller;
    }

    /** The car stands still 1.1 km from where it stood before. */
    private void stop() {
        fix(latitude, 104.0, 0);
        latitude += 0.01;
        fix(latitude, 104.0, 0);
    }

    /** The cached latitude of the last stop: the fix's, in BD-09 as the service asks for. */
    private String cachedLatitude() {
        return String.valueOf(LocationUtil.convertGPSToBaidu(latitude, 104.0).latitude);
    }

    private SharedPreferences cache() {
        return app.getSharedPreferences("sp_gps", Context.MODE_PRIVATE);
    }

    private void connectivityBack() {
        setOnline(true);
        // Sends CONNECTIVITY_ACTION so that the service resends any cached stop, as it does when
        // the network returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean creditShown() {
        return latestDialog() instanceof CreditDialog && latestDialog().isShowing();
    }

    @Test
    public void runsInForegroundAndSendsStopsPastThresholdsAndShowsCredit() throws Exception {
        grantPermissions();
        ProgressService service = start().get();
        bindDevice("13800000000");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("抢油进行中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100f, Config.distanceThreshold, 0);

        fix(latitude, 104.0, 0);
        // 0.0005° is about 56 m, below the 100 m threshold. The next fix is some 1.17 km from the
        // first but carries 10 as its third argument, and only the repeat with 0 counts as a stop.
        latitude += 0.0005;
        fix(latitude, 104.0, 0);
        latitude += 0.01;
        fix(latitude, 104.0, 10);
        assertFalse("not past the distance, or not slow", creditShown());
        fix(latitude, 104.0, 0);
        waitFor(this::creditShown);
        assertTrue(cache().getAll().isEmpty());
    }

    @Test
    public void firstRunRelaysFixesOnceLocationIsAllowed() throws Exception {
        start();
        grantPermissions();
        bindDevice("13800000000");
        stop();
        waitFor(this::creditShown);
    }

    @Test
    public void offlineStopIsCachedAndResentWhenConnectivityReturns() throws Exception {
        grantPermissions();
        start();
        bindDevice("13800000000");
        setOnline(false);
        stop();
        assertEquals(cachedLatitude(), cache().getString("latitude", null));
        assertFalse(creditShown());
        connectivityBack();
        waitFor(this::creditShown);
        assertTrue(cache().getAll().isEmpty());
    }

    @Test
    public void failedSendKeepsCacheOnlyForNetworkError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        bindDevice("13800000000");
        stop();
        assertEquals("cached without the storage permission", cachedLatitude(), cache().getString("latitude", null));

        grantPermissions();
        server.stop();
        connectivityBack();
        // Advances the looper, gives the failing request half a second of real time, then runs
        // what it posted back, so the failure has been handled before the cache is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"-1\" keeps it", cachedLatitude(), cache().getString("latitude", null));

        startServer(new Properties());
        connectivityBack();
        waitFor(() -> cache().getAll().isEmpty());
        // The new server's reply empties the cache even though no credit dialog follows; only the
        // network failure above kept it.
        assertFalse("the new server knows no binding", creditShown());
    }

    @Test
    public void stopsOnExitOrSwitchOffAndIsSilencedBySystemSetting() throws Exception {
        grantPermissions();
        // With this system setting at 1, the service caches nothing, even for an offline stop.
        Settings.System.putInt(app.getContentResolver(), "do_not_show_oil_dialog", 1);
        ServiceController<ProgressService> controller = start();
        setOnline(false);
        stop();
        assertNull(cache().getString("latitude", null));

        // An EXIT extra in a later start command makes the running service stop itself. With the
        // server switch in AboutActivity's preferences turned off, a new service stops itself at
        // its first start.
        controller.withIntent(new Intent().putExtra(ProgressService.EXIT, true)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        app.getSharedPreferences(AboutActivity.PREF_SERVER_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AboutActivity.KEY_SERVER_OPEN, false).commit();
        ProgressService off = Robolectric.buildService(ProgressService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf());
    }
}
