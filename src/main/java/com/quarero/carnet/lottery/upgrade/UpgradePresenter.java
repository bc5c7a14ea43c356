/*
 * Checks the server for a newer app version and drives the dialogs that follow. CheckUpgrade
 * blocks overlapping checks with isChecking, checks the network, then calls
 * ApiManager.checkUpgrade. On success it saves the server versionCode and compares it with the
 * installed one, then sends ACTION_LOCAL_UPGRADE_NEW. handleResult picks the next step from the
 * files on disk: install an APK that is already complete, wait for a download that is running, or
 * offer a download. When isForce is 1, the cancel button becomes a quit button that calls
 * UpgradeListener.onAppExit. Toasts appear only for checks the user started; dialogs appear either
 * way.
 */
package com.quarero.carnet.lottery.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quarero.carnet.autolayout.utils.PreferencesUtils;
import com.quarero.carnet.lottery.R;
import com.quarero.carnet.lottery.dialog.TimaDialog;
import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.upgrade.bean.UpgradeInfo;
import com.quarero.carnet.lottery.utils.ApkUtil;
import com.quarero.carnet.lottery.utils.PackageUtil;
import com.quarero.carnet.lottery.utils.ToastUtil;

import java.io.File;

public class UpgradePresenter {
    /**
     * Sent after every successful check, whether or not a newer version exists.
     */
    public static final String ACTION_LOCAL_UPGRADE_NEW = "action_local_upgrade_new";
    private UpgradeListener upgradeListener;
    /**
     * True from the moment a request is sent until its success or failure callback runs.
     */
    private boolean isChecking = false;
    private boolean isCheckByUser;

    /**
     * One shared instance, so isChecking and the stored listener apply across every caller.
     */
    private static UpgradePresenter mInstance;


    public static UpgradePresenter getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradePresenter();
        }
        return mInstance;
    }

    /**
     * userTrigger and the listener are stored before the overlap check, so even a rejected call
     * replaces them, and the running check's toasts and quit buttons then use the newest caller's
     * values.
     */
    public void CheckUpgrade(final Context context, boolean userTrigger, UpgradeListener
            upgradeListener) {

        this.isCheckByUser = userTrigger;
        this.upgradeListener = upgradeListener;

        if (isChecking) {
            showToast(context, context.getString(R.string.wait_upgrade_checking));
            return;
        } else {
            isChecking = true;
        }

        // The flag is reset here so the next call is not wrongly rejected as already checking.
        if (!UpgradeUtil.isNetworkConnected(context)) {
            showToast(context, context.getString(R.string.network_not_used));
            isChecking = false;
            return;
        }

        ApiManager.checkUpgrade(context, new ApiManager.UpgradeCheckListener() {
            @Override
            public void onSuccess(UpgradeInfo upgradeInfo) {

                // The server version is saved even when it is not newer than the installed one.
                PreferencesUtils.putInt(context, UpgradeConfig.VERSION_CODE_KEY, upgradeInfo
                        .versionCode);

                // Strictly greater: server 12 against installed 11 leads to handleResult, while 11
                // against 11 shows the "newest" toast.
                boolean hasNewVersion = upgradeInfo.versionCode > PackageUtil.getAppVersionCode
                        (context);
                if (hasNewVersion) {
                    handleResult(context, upgradeInfo);
                } else {
                    showToast(context, context.getString(R.string.version_newest));
                }

                isChecking = false;

                // 发送广播
                Intent intent = new Intent(ACTION_LOCAL_UPGRADE_NEW);
                // A local broadcast reaches only receivers inside this app process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFailure(String status, String msg) {
                // The server status code is appended so the user sees which error occurred.
                showToast(context, context.getString(R.string.upgrade_check_failed) + " " + status);
                isChecking = false;
            }
        });
    }

    /**
     * Order matters: a finished APK file wins first, then a running download, and only then is a
     * new download offered.
     */
    private void handleResult(final Context context, final UpgradeInfo upgradeInfo) {

        File apkFile = new File(UpgradeUtil.getApkPath(context, upgradeInfo));

        // The final file name without .tmp exists only after a complete earlier download, so the
        // user can install at once.
        if (apkFile.exists()) {
            if (upgradeInfo.isForce == 1) {
                showForceInstallDialog(context, upgradeInfo);
            } else {
                showInstallDialog(context, upgradeInfo);
            }

        } else if (UpgradeUtil.isApkDownloading(context, upgradeInfo)) {
            // Reached only when the .tmp file exists and UpgradeConfig.isDownloading is set,
            // meaning a download in this process is still running.
            showToast(context, context.getString(R.string.wait_downloading));
        } else {
            // Only isForce == 1 counts as forced; any other value shows the optional dialog.
            if (upgradeInfo.isForce == 1) {
                showForceUpgradeDialog(context, upgradeInfo);
            } else {
                showUpgradeDialog(context, upgradeInfo);
            }
        }
    }

    /**
     * Optional variant: cancel only dismisses, and the APK stays on disk for the next check.
     */
    private void showInstallDialog(final Context context, final UpgradeInfo upgradeInfo) {
        TimaDialog dialog = new TimaDialog(context);
        dialog.buildDialog(context.getString(R.string.upgrade_title),
                context.getString(R.string.upgrade_apk_ready),
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                context.getString(R.string.install),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File apkFile = new File(UpgradeUtil.getApkPath(context, upgradeInfo));
                        ApkUtil.install(context, apkFile);
                    }
                });
        dialog.show();
    }

    /**
     * Forced variant: the negative button quits through the listener instead of letting the user
     * keep the old version.
     */
    private void showForceInstallDialog(final Context context, final UpgradeInfo upgradeInfo) {
        TimaDialog dialog = new TimaDialog(context);
        dialog.buildDialog(context.getString(R.string.upgrade_title),
                context.getString(R.string.upgrade_apk_ready),
                context.getString(R.string.quit_app),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With a null listener the quit button only closes the dialog.
                        if (upgradeListener != null) {
                            upgradeListener.onAppExit();
                        }
                    }
                },
                context.getString(R.string.install),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File apkFile = new File(UpgradeUtil.getApkPath(context, upgradeInfo));
                        ApkUtil.install(context, apkFile);
                    }
                });
        dialog.show();
    }

    /**
     * The server's comments text is shown as the message, and choosing later only dismisses the
     * dialog.
     */
    private void showUpgradeDialog(final Context context, final UpgradeInfo upgradeInfo) {
        TimaDialog dialog = new TimaDialog(context);
        dialog.buildDialog(context.getString(R.string.upgrade_title), upgradeInfo.comments,
                context.getString(R.string.upgrade_btn_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                context.getString(R.string.upgrade_btn_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Removes any leftover final or .tmp file first so the new download starts
                        // from an empty target.
                        UpgradeUtil.deleteApk(context, upgradeInfo);
                        UpgradeForceDownload upgradeForceDownload = new UpgradeForceDownload(context);
                        upgradeForceDownload.showDownloadDialog(upgradeInfo);
                    }
                });

        dialog.show();
    }

    private void showForceUpgradeDialog(final Context context, final UpgradeInfo upgradeInfo) {
        TimaDialog dialog = new TimaDialog(context);

        dialog.buildDialog(context.getString(R.string.upgrade_title), upgradeInfo.comments,
                context.getString(R.string.quit_app),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (upgradeListener != null) {
                            upgradeListener.onAppExit();
                        }
                    }
                },
                context.getString(R.string.upgrade_btn_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UpgradeUtil.deleteApk(context, upgradeInfo);
                        UpgradeForceDownload upgradeForceDownload = new UpgradeForceDownload(context);
                        upgradeForceDownload.showDownloadDialog(upgradeInfo);
                    }
                });

        dialog.show();
    }

    /**
     * Background checks stay silent, but the dialogs from handleResult still appear.
     */
    private void showToast(Context context, String txt) {
        if (isCheckByUser) {
            ToastUtil.showToast(context, txt);
        }
    }
}
