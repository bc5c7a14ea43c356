/*
 * Checks under Robolectric how the app derives and keeps its device identifiers, then some fixed
 * lookups and small helpers. The ids live both in the default SharedPreferences and in two files
 * under Config.getRootFolder(). deviceIdsPersistAcrossPreferencesAndFiles erases one store at a
 * time to show that each is rebuilt from the other. The files appear only some time after the
 * call, so awaitFile polls for them.
 */
package com.quarero.carnet.lottery;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.quarero.carnet.autolayout.utils.DimenUtils;
import com.quarero.carnet.autolayout.utils.L;
import com.quarero.carnet.lottery.presenter.Config;
import com.quarero.carnet.lottery.upgrade.UpgradeUtil;
import com.quarero.carnet.lottery.utils.ApkUtil;
import com.quarero.carnet.lottery.utils.DeviceUtil;
import com.quarero.carnet.lottery.utils.IdentifyManager;
import com.quarero.carnet.lottery.utils.download.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls every 10 ms for up to 500 rounds, about 5 s, until the file exists and IdentifyManager
     * reads back exactly the content. It then asserts once more, so a timeout fails with the file
     * and the value in the message.
     */
    private static void awaitFile(File file, String content) throws Exception {
        Callable<Boolean> written = () -> file.exists() && content.equals(IdentifyManager.readInfoFromSDFile(file));
        for (int i = 0; i < 500 && !written.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(file + " holds " + content, written.call());
    }

    private void clearPreferences() {
        // commit, unlike apply, writes synchronously, so the next id call already sees empty
        // preferences and has to fall back to the files.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    @Test
    public void deviceIdsPersistAcrossPreferencesAndFiles() throws Exception {
        File deviceFile = new File(Config.getRootFolder() + "deviceSeriesNo.txt");
        File seriesFile = new File(Config.getRootFolder() + ".deviceSeriesNo.txt");
        String deviceId = DeviceUtil.getDeviceId(app);
        String seriesNo = IdentifyManager.getDeviceSeriesNoNew(app);
        assertTrue(deviceId.matches("[0-9a-f-]{36}"));
        assertNotEquals(deviceId, seriesNo);
        awaitFile(deviceFile, deviceId);
        awaitFile(seriesFile, seriesNo);

        clearPreferences();
        assertEquals("read back from its file", deviceId, DeviceUtil.getDeviceId(app));
        assertEquals(seriesNo, IdentifyManager.getDeviceSeriesNoNew(app));

        // The reverse case: with the files deleted, the values must come from the preferences
        // refilled in the step before, and the files must be written again.
        assertTrue(deviceFile.delete() && seriesFile.delete());
        assertEquals("kept in preferences", deviceId, DeviceUtil.getDeviceId(app));
        assertEquals(seriesNo, IdentifyManager.getDeviceSeriesNoNew(app));
        awaitFile(deviceFile, deviceId);
        awaitFile(seriesFile, seriesNo);

        // The older series number is computed rather than stored: 32 lowercase hex digits that
        // come out the same after the preferences are cleared.
        String oldSeriesNo = IdentifyManager.getDeviceSeriesNo(app);
        assertTrue(oldSeriesNo.matches("[0-9a-f]{32}"));
        clearPreferences();
        assertEquals("the MD5 of the build fields", oldSeriesNo, IdentifyManager.getDeviceSeriesNo(app));
    }

    @Test
    public void identifyCodeAndVendorLookups() {
        assertEquals("VVA00QQDDQ00600M0001058", IdentifyManager.getIdentifyCode(app));
        assertEquals("Q006", IdentifyManager.getSolutionProvider());
        assertEquals("M000", IdentifyManager.getManufacturer());
        assertEquals(R.drawable.qr_dfcx, IdentifyManager.getQrResId());
        assertEquals("1.0.58", IdentifyManager.getVersion(app));
    }

    @Test
    public void smallHelpers() {
        assertTrue(ApkUtil.isPkgInstalled(app, app.getPackageName()));
        assertFalse(ApkUtil.isPkgInstalled(app, ""));
        assertFalse(ApkUtil.isPkgInstalled(app, "no.such.app"));
        assertFalse(ApkUtil.isServiceRunning(app, ProgressService.class.getName()));
        // Both sides are doubled and the delta is 1, so dip2px may round 10 × density to the
        // nearest int. At density 1.5 it must give 15; at 1.25 (12.5) either 12 or 13 passes.
        assertEquals(2 * 10 * app.getResources().getDisplayMetrics().density, 2 * UpgradeUtil.dip2px(app, 10), 1);

        TypedValue value = new TypedValue();
        value.type = TypedValue.TYPE_DIMENSION;
        value.data = TypedValue.COMPLEX_UNIT_PX;
        assertTrue(DimenUtils.isPxVal(value));
        value.data = TypedValue.COMPLEX_UNIT_DIP;
        assertFalse(DimenUtils.isPxVal(value));
        assertFalse(DimenUtils.isPxVal(null));

        // L.debug gates logging, so only the call made while it is true reaches ShadowLog, under
        // the tag xxx. The flag is reset afterwards because it is static and shared with later
        // tests.
        L.e("not logged");
        L.debug = true;
        L.e("logged");
        L.debug = false;
        assertEquals(1, ShadowLog.getLogsForTag("xxx").size());
        assertEquals("logged", ShadowLog.getLogsForTag("xxx").get(0).msg);

        DownloadItem item = DownloadItem.create("apk", "http://host/a.apk", "/sdcard/a.apk", DownloadItem.STATUS.REMOTE);
        assertEquals("DownloadItem{tag='apk', status=REMOTE, remote='http://host/a.apk', local='/sdcard/a.apk', size=0, "
                + "current=0, msg='null'}", item.toString());
    }
}
