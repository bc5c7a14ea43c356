/*
 * Serves an upgrade offer from the test server and walks AboutActivity and MainActivity through
 * it. offer writes a 200 KB apk of seeded random bytes and sets version 59 with the isForce flag.
 * A normal offer goes from an offer dialog to a download dialog with progress and ends in an
 * install intent. A forced offer appears on the main screen unasked and can quit every screen.
 * UpgradeConfig.isDownloading is static state shared by the app and the test.
 */
package com.quarero.carnet.lottery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.quarero.carnet.lottery.upgrade.UpgradeConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppTestBase {
    private final byte[] apk = new byte[200 * 1024];

    private void offer(int isForce) throws Exception {
        // Seed 1 makes the bytes the same on every call, so the downloaded copy can be compared
        // with this array.
        new Random(1).nextBytes(apk);
        File file = new File(Files.createTempDirectory("offer").toFile(), "lottery.apk");
        Files.write(file.toPath(), apk);
        Properties settings = new Properties();
        settings.setProperty("apk", file.getPath());
        // 59 and 1.0.59 are above the 1.0.58 this build reports, so the offer counts as newer.
        settings.setProperty("versionCode", "59");
        settings.setProperty("versionName", "1.0.59");
        settings.setProperty("isForce", String.valueOf(isForce));
        settings.setProperty("comments", "修复问题");
        startServer(settings);
    }

    private Dialog awaitDialog(int title) throws Exception {
        // Matches on the title as well as visibility, because the offer and download dialogs
        // follow one another and latestDialog may still be the earlier one.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && app.getString(title).equals(text(latestDialog().getWindow().getDecorView(), R.id.dialog_generic_htv_title)));
        return latestDialog();
    }

    private static String button(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private void assertInstallerStarted(File local) throws Exception {
        // The install intent is looked for on the application's shadow, not on the activity's.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.quarero.carnet.lottery/timalottery/upgrade/lottery.apk", install.getData().toString());
        // The file saved under the upgrade path must equal the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void normalUpgradeDownloadsWithProgressThenInstalls() throws Exception {
        offer(0);
        File local = new File(UpgradeConfig.getUpgradeSavePath() + "lottery.apk");
        // A leftover .tmp file is placed first; it must be gone once the new download finishes.
        File tmp = new File(local.getPath() + ".tmp");
        tmp.getParentFile().mkdirs();
        tmp.createNewFile();
        // While isDownloading is set, a click only shows a toast that a download is under way, and
        // no offer appears.
        UpgradeConfig.isDownloading = true;
        Activity about = Robolectric.setupActivity(AboutActivity.class);
        view(about, R.id.rlUpgrade).performClick();
        waitFor(() -> app.getString(R.string.wait_downloading).equals(ShadowToast.getTextOfLatestToast()));
        UpgradeConfig.isDownloading = false;

        view(about, R.id.rlUpgrade).performClick();
        Dialog offer = awaitDialog(R.string.upgrade_title);
        assertEquals("修复问题", text(offer.getWindow().getDecorView(), R.id.dialog_generic_htv_message));
        assertEquals(app.getString(R.string.upgrade_btn_later), button(offer, R.id.dialog_generic_btn_button1));
        assertEquals(app.getString(R.string.upgrade_btn_now), button(offer, R.id.dialog_generic_btn_button2));
        click(offer, R.id.dialog_generic_btn_button2);
        Dialog download = awaitDialog(R.string.download_title);
        assertTrue(UpgradeConfig.isDownloading);
        assertInstallerStarted(local);
        assertFalse(UpgradeConfig.isDownloading);
        assertFalse(tmp.exists());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
        assertFalse(download.isShowing());

        // With the apk already saved, a third click offers it as ready, and button2 installs it
        // without downloading again.
        view(about, R.id.rlUpgrade).performClick();
        Dialog ready = awaitDialog(R.string.upgrade_title);
        assertEquals(app.getString(R.string.upgrade_apk_ready), text(ready.getWindow().getDecorView(), R.id.dialog_generic_htv_message));
        click(ready, R.id.dialog_generic_btn_button2);
        assertInstallerStarted(local);
    }

    @Test
    public void forcedUpgradeFromMainScreenQuitClosesEveryScreen() throws Exception {
        offer(1);
        Activity about = Robolectric.setupActivity(AboutActivity.class);
        // MainActivity opens on top of AboutActivity, and the forced dialog comes up without any
        // click, with quit in place of later.
        Intent intent = new Intent(app, MainActivity.class).putExtra("state", "BindWithInfo").putExtra("info", "0");
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Dialog forced = awaitDialog(R.string.upgrade_title);
        assertEquals(app.getString(R.string.quit_app), button(forced, R.id.dialog_generic_btn_button1));
        assertEquals(app.getString(R.string.upgrade_btn_now), button(forced, R.id.dialog_generic_btn_button2));
        click(forced, R.id.dialog_generic_btn_button1);
        waitFor(() -> main.isFinishing() && about.isFinishing());
    }
}
