/*
 * Shows a progress dialog, downloads an upgrade APK into the upgrade folder, and launches the
 * installer when the download succeeds. showDownloadDialog has to run first: it creates the dialog
 * and the progress views that the download callbacks update. download checks the network, makes
 * sure the folder exists and attaches a Downloader listener. It then sets
 * UpgradeConfig.isDownloading and starts the transfer. All UI work from the listener is posted
 * through mHandler, so it runs on the thread that built this object.
 */
package com.quarero.carnet.lottery.upgrade;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarero.carnet.lottery.R;
import com.quarero.carnet.lottery.dialog.TimaDialog;
import com.quarero.carnet.lottery.upgrade.bean.UpgradeInfo;
import com.quarero.carnet.lottery.utils.ApkUtil;
import com.quarero.carnet.lottery.utils.ToastUtil;
import com.quarero.carnet.lottery.utils.download.DownloadItem;
import com.quarero.carnet.lottery.utils.download.Downloader;

import java.io.File;

public class UpgradeForceDownload {

    private static final String TAG = "UpgradeForceDownload";

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this class must be
     * created on the main thread for the posted view updates to work.
     */
    private Handler mHandler = new Handler();
    private TextView tvProgress;
    private ProgressBar progressBar;
    private Context mContext;
    private TimaDialog mDownloadDialog;

    public UpgradeForceDownload(Context context) {
        this.mContext = context;
    }

    /**
     * Resets progress to 0% before showing, then starts the download straight away with no user
     * confirmation.
     */
    public void showDownloadDialog(UpgradeInfo upgradeInfo) {
        mDownloadDialog = new TimaDialog(mContext);
        mDownloadDialog.setDialogContentView(R.layout.dialog_upgrade_download);

        progressBar = (ProgressBar) mDownloadDialog.findViewById(R.id.progress);
        tvProgress = (TextView) mDownloadDialog.findViewById(R.id.tvProgress);

        progressBar.setProgress(0);
        tvProgress.setText("0%");

        mDownloadDialog.setTitle(mContext.getString(R.string.download_title));
        mDownloadDialog.buttonIsExist(null, null, null, null, null, null);
        mDownloadDialog.show();

        download(mContext, upgradeInfo);
    }

    private void download(final Context context, final UpgradeInfo upgradeInfo) {

        // With no network the dialog is dismissed and a toast is shown; isDownloading is left
        // unchanged because nothing started.
        if (!UpgradeUtil.isNetworkConnected(context)) {
            if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                mDownloadDialog.dismiss();
            }
            ToastUtil.showToast(context, R.string.network_not_used);
            return;
        }

        // mkdir creates only the last directory level, so the app root folder from Config must
        // already exist.
        File savePath = new File(UpgradeConfig.getUpgradeSavePath());
        if (!savePath.exists()) {
            savePath.mkdir();
        }

        DownloadItem item = new DownloadItem();
        item.remote = upgradeInfo.downloadUrl;
        // The target file name comes from the last URL segment (see UpgradeUtil.getApkPath), which
        // is the same path the presenter later checks to decide between installing and
        // downloading.
        item.local = UpgradeUtil.getApkPath(context, upgradeInfo);


        Downloader downloader = new Downloader(item);
        downloader.setDownloaderListener(new Downloader.DownloaderListener() {
            @Override
            public void onStart(Downloader downloader) {
                Log.d(TAG, "onStart");
            }

            @Override
            public void onProgress(Downloader downloader) {
                Log.d(TAG, "onProgress total: " + downloader.item.size + " current: " + downloader
                        .item.current);
                // Multiplies before dividing so the integer percentage keeps precision, e.g. 512
                // of 2048 bytes gives 51200 / 2048 = 25.
                final int progress = (int) (downloader.item.current * 100 / downloader.item.size);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress);
                        tvProgress.setText(progress + "%");
                    }
                });
            }

            @Override
            public void onError(Downloader downloader) {
                // Clearing the flag makes UpgradeUtil.isApkDownloading report false, so the next
                // check offers a fresh download instead of the wait toast.
                UpgradeConfig.isDownloading = false;
                Log.e(TAG, "onError msg: " + downloader.item.msg);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                            mDownloadDialog.dismiss();
                        }
                        ToastUtil.showToast(context, context.getString(R.string
                                .download_failed));
                    }
                });

            }

            @Override
            public void onSuccess(Downloader downloader) {
                // Cleared before installing so a check made during installation sees a finished
                // file rather than a running download.
                UpgradeConfig.isDownloading = false;
                Log.d(TAG, "onSuccess local: " + downloader.item.local);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                            mDownloadDialog.dismiss();
                        }

                        // Installs from the path the Downloader reports, which equals
                        // UpgradeUtil.getApkPath for this upgrade.
                        File apkFile = new File(downloader.item.local);
                        ApkUtil.install(context, apkFile);
                    }
                });
            }

            @Override
            public void onStop(Downloader downloader) {
                Log.d(TAG, "onStop ");
            }


        });

        // Set before start so a check that runs while the transfer is under way, together with the
        // .tmp file, shows the wait message.
        UpgradeConfig.isDownloading = true;
        downloader.start();

    }
}
