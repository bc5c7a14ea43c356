/*
 * Runs SplashActivity, which starts ProgressService as it opens and then, after signing in to the
 * test server, hands MainActivity a state and two values. A new device gets NoBindWithInfo with a
 * code and a QR URL; a bound one gets BindWithInfo with balance and phone. Failures end in a
 * dialog whose OK button finishes the splash, and a refused permission or a back press keeps it
 * from going on.
 */
package com.quarero.carnet.lottery;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    private SplashActivity startSplash() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(ProgressService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Two seconds on the main looper let the splash's delayed steps run before a test looks at
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private Intent mainIntent() throws Exception {
        SplashActivity splash = startSplash();
        // Finishing shows that the splash has started MainActivity, whose intent is then checked.
        waitFor(splash::isFinishing);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void newDeviceOpensBindScreenWithCodeAndSignsIn() throws Exception {
        grantPermissions();
        Intent main = mainIntent();
        assertEquals("NoBindWithInfo", main.getStringExtra("state"));
        assertTrue(main.getStringExtra("info").matches("\\d{4}"));
        assertTrue(main.getStringExtra("info2").contains("/QylInterface/img/qr_"));
        // The sign-in reaches the server exactly once, with an identificationCode that begins like
        // the identify code DeviceIdentityTest expects.
        waitFor(() -> server.signIns.size() == 1);
        assertTrue(server.signIns.values().iterator().next().get("identificationCode")
                .startsWith("VVA00QQDDQ00600M000"));
    }

    @Test
    public void boundDeviceOpensBoundScreenWithBalance() throws Exception {
        grantPermissions();
        bindDevice("13800000000");
        Intent main = mainIntent();
        assertEquals("BindWithInfo", main.getStringExtra("state"));
        assertEquals("0", main.getStringExtra("info"));
        assertEquals("13800000000", main.getStringExtra("info2"));
    }

    @Test
    public void noNetworkOrRefusedTokenShowsDialogWhoseOkFinishes() throws Exception {
        grantPermissions();
        setOnline(false);
        SplashActivity splash = startSplash();
        // Offline, the splash shows its network dialog at once and waits for the user.
        assertEquals("请检查网络，再尝试打开抢油应用", text(latestDialog().getWindow().getDecorView(),
                R.id.dialog_generic_htv_message));
        assertFalse(splash.isFinishing());
        click(latestDialog(), R.id.dialog_generic_btn_button1);
        assertTrue(splash.isFinishing());

        setOnline(true);
        Properties settings = new Properties();
        // With the server set to another desKey, the sign-in fails: the second dialog message
        // appears and no MainActivity is started.
        settings.setProperty("desKey", "otherkey");
        startServer(settings);
        splash = startSplash();
        waitFor(() -> latestDialog().isShowing());
        assertEquals("访问失败，请稍后再次尝试", text(latestDialog().getWindow().getDecorView(),
                R.id.dialog_generic_htv_message));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void asksForPermissionsAndQuitsWhenRefused() throws Exception {
        SplashActivity splash = startSplash();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Denying the second permission is enough to finish the splash, even though the first was
        // granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterBackTheStateOpensNothingAndNoImageLoads() throws Exception {
        SplashActivity splash = startSplash();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        grantPermissions();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Back is pressed after the permissions are granted. Waiting until the private flag
        // canEnterMain, read by reflection, turns true lets the pending work complete, yet nothing
        // may start.
        splash.onBackPressed();
        shadowOf(splash).clearNextStartedActivities();
        Field canEnterMain = SplashActivity.class.getDeclaredField("canEnterMain");
        canEnterMain.setAccessible(true);
        waitFor(() -> canEnterMain.getBoolean(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        // A splash is backed out of and then destroyed. Idling one second afterwards runs the work
        // it left posted, so any exception there fails the test.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
