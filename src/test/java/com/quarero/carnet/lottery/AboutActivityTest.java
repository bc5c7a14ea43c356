/*
 * Checks AboutActivity against the local stub server. It covers the version text, the new-version
 * badge, the service switch and its stored state, the upgrade check's toasts, and the hidden tap
 * sequence that sends a GPS report. Each check opens a fresh activity, and AppTestBase supplies
 * the server, the proxy and the waiting.
 */
package com.quarero.carnet.lottery;

import android.view.View;
import android.widget.ToggleButton;

import com.quarero.carnet.autolayout.utils.PreferencesUtils;
import com.quarero.carnet.lottery.upgrade.UpgradeConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends AppTestBase {

    private AboutActivity open() {
        return Robolectric.setupActivity(AboutActivity.class);
    }

    @Test
    public void showsVersionAndNewBadgeAndSwitchesServiceAndGoesBack() {
        AboutActivity about = open();
        assertEquals("1.0.58", text(about.getWindow().getDecorView(), R.id.tvVersionName));
        assertEquals(View.GONE, view(about, R.id.ivUpgradeNew).getVisibility());

        // The switch starts checked, and clicks alternately stop and start ProgressService. The
        // third click leaves it off, so the reopened screen must show it unchecked.
        ToggleButton serviceSwitch = (ToggleButton) view(about, R.id.tglServerControl);
        assertTrue(serviceSwitch.isChecked());
        serviceSwitch.performClick();
        assertEquals(ProgressService.class.getName(), shadowOf(about).getNextStoppedService().getComponent().getClassName());
        serviceSwitch.performClick();
        assertEquals(ProgressService.class.getName(), shadowOf(about).getNextStartedService().getComponent().getClassName());
        serviceSwitch.performClick();
        view(about, R.id.ivBack).performClick();
        assertTrue(about.isFinishing());

        // Storing version code 59 under the upgrade key makes the reopened screen show the badge.
        PreferencesUtils.putInt(app, UpgradeConfig.VERSION_CODE_KEY, 59);
        AboutActivity again = open();
        assertEquals(View.VISIBLE, view(again, R.id.ivUpgradeNew).getVisibility());
        assertFalse("the switch is remembered", ((ToggleButton) view(again, R.id.tglServerControl)).isChecked());
    }

    @Test
    public void upgradeCheckToastsNewestBusyFailureAndNoNetwork() throws Exception {
        AboutActivity about = open();
        View upgrade = view(about, R.id.rlUpgrade);
        // The second click lands while the first check is still running, so it only shows the wait
        // toast.
        upgrade.performClick();
        upgrade.performClick();
        assertEquals(app.getString(R.string.wait_upgrade_checking), ShadowToast.getTextOfLatestToast());
        waitFor(() -> app.getString(R.string.version_newest).equals(ShadowToast.getTextOfLatestToast()));

        // A server with a different desKey makes the upgrade reply fail, and the expected toast is
        // the failure text followed by " -3".
        Properties settings = new Properties();
        settings.setProperty("desKey", "otherkey");
        startServer(settings);
        upgrade.performClick();
        waitFor(() -> (app.getString(R.string.upgrade_check_failed) + " -3").equals(ShadowToast.getTextOfLatestToast()));

        // With no active network the check shows its toast at once, without reaching the server.
        setOnline(false);
        upgrade.performClick();
        assertEquals(app.getString(R.string.network_not_used), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDoorSendsStopOnLongPressAfterSixQuickTaps() throws Exception {
        bindDevice("13800000000");
        AboutActivity about = open();
        View version = view(about, R.id.tvVersionName);
        // The back-door toast must not appear before the sixth tap.
        for (int i = 0; i < 6; i++) {
            assertFalse("back door open.".equals(ShadowToast.getTextOfLatestToast()));
            version.performClick();
        }
        assertEquals("back door open.", ShadowToast.getTextOfLatestToast());
        version.performLongClick();
        waitFor(() -> latestDialog() instanceof CreditDialog && latestDialog().isShowing());

        // Once the server is stopped, the same long press fails and shows its own toast.
        server.stop();
        version.performLongClick();
        waitFor(() -> "sendGpsInfo failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
