/*
 * A foreground service that takes the location reported when BaiduLocManager detects a stop,
 * uploads the coordinates through ApiManager to earn a credit shown in a CreditDialog, and keeps
 * the latest unsent pair in the private "sp_gps" preferences so it can be retried. onCreate posts
 * the ongoing notification, starts location requests, loads the stop thresholds into Config, and
 * registers a connectivity receiver. That receiver resends any saved pair once the network is
 * back. onStartCommand stops the service on an exit request or when the server switch is off;
 * otherwise it restarts location tracking. onDestroy undoes the location request and the receiver
 * registration.
 */
package com.quarero.carnet.lottery;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.presenter.BaiduLocManager;
import com.quarero.carnet.lottery.presenter.Config;
import com.quarero.carnet.lottery.utils.NetworkUtils;
import com.quarero.lib.litepermissions.LitePermissions;

public class ProgressService extends Service {
    private static final String TAG = "ProgressService";
    public static final String EXIT = "exit";

    private Context mContext;
    private static final int ONGOING_NOTIFICATION = 1111;
    private NotificationManager notifyManager;
    private Notification.Builder notify;
    private static final int NOTIFICATION_ID = 1000;
    private BaiduLocManager baiduLocManager;
    /**
     * Becomes true only after a threshold request succeeds. Until then, each stop event seen while
     * connected asks the server again.
     */
    private boolean isStopThresholdOk = false;
    private SharedPreferences spGps;
    /**
     * Holds at most one coordinate pair, as strings under KEY_LATITUDE and KEY_LONGITUDE. A new
     * save overwrites the older pair.
     */
    private String SP_GPS_NAME = "sp_gps";
    private String KEY_LATITUDE = "latitude";
    private String KEY_LONGITUDE = "longitude";
    private NetWorkBroadcastReceiver mReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // This must be set before createNotification, which builds its Intent and Builder from
        // mContext.
        mContext = this;
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notify = createNotification();
        checkLocation();
        getStopThreshold();
        mReceiver = new NetWorkBroadcastReceiver();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver and clearSavedGpsInfo read this field. saveLastGpsInfo sets it again
        // itself, so a save never depends on this line having run.
        spGps = getSharedPreferences(SP_GPS_NAME, Context.MODE_PRIVATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A null intent is possible when the system restarts the sticky service. In that case the
        // code skips the exit check and goes on to the server check.
        if (intent != null) {
            boolean isExit = intent.getBooleanExtra(EXIT, false);
            if (isExit) {
                Log.d(TAG, "onStartCommand isExit");
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // The server switch is read on every start. A missing key counts as open, because the
        // default is true.
        if (!isServerOpen()) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            if (baiduLocManager != null) {
                baiduLocManager.restart();
            }
            // START_STICKY asks the system to recreate the service if it is killed. The recreated
            // service then comes back here with a null intent.
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (baiduLocManager != null) {
            baiduLocManager.stopLocation();
        }
        if (mReceiver != null) {
            // The receiver must be unregistered here. It was registered in onCreate, and leaving
            // it would leak it with this destroyed service.
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private boolean isServerOpen() {
        return getSharedPreferences(AboutActivity.PREF_SERVER_NAME, Context.MODE_PRIVATE).getBoolean(AboutActivity.KEY_SERVER_OPEN, true);
    }

    private Notification.Builder createNotification() {
        String CHANNEL_ID = "com.quarero.carnet.lottery";
        // Android O and later require a channel, and the same CHANNEL_ID is set on the builder
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "channel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent missionIntent = new Intent(mContext, SplashActivity.class);
        // Tapping the notification reopens SplashActivity. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 and refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, missionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notify = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("抢油进行中")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notify.setChannelId(CHANNEL_ID);
        }
        // The service is promoted to the foreground right away, inside onCreate, under the id
        // ONGOING_NOTIFICATION.
        startForeground(ONGOING_NOTIFICATION, notify.build());
        return notify;
    }

    private void checkLocation() {
        baiduLocManager = new BaiduLocManager(mContext);
        baiduLocManager.requestLocation(new BaiduLocManager.BaiduLocStopListener() {
            @Override
            public void onStop(BDLocation location) {
                Log.d(TAG, "checkLocation onStop: ");
                // A failed threshold fetch is retried on the next stop event, and only when a
                // network is up.
                if (!isStopThresholdOk && NetworkUtils.isConnected(mContext)) {
                    getStopThreshold();
                }
                //根据弹窗设置以及权限（存储、网络）情况进行GPS数据的上传或保存
                if (!isNotShowDialog()) {
                    // Uploading needs both a network and write storage permission. Without either
                    // one, the position is only kept for the connectivity receiver to send later.
                    if (NetworkUtils.isConnected(mContext) && hasStoragePermission()) {
                        sendGpsInfo(location.getLatitude(), location.getLongitude());
                    } else {
                        saveLastGpsInfo(location.getLatitude(), location.getLongitude());
                    }
                }
            }
        });
    }

    private void sendGpsInfo(final double latitude, final double longitude) {
        Log.d(TAG, "sendGpsInfo to get score.");
        ApiManager.sendGpsInfo(mContext, latitude, longitude, new ApiManager.GpsSendListener() {
            @Override
            public void onSuccess(String creditNum, String url) {
                // creditNum must parse as an int. parseInt throws otherwise, and the saved pair
                // would then not be cleared.
                showDialog(Integer.parseInt(creditNum), url);
                //上传GPS成功则清除之前存储的GPS数据
                clearSavedGpsInfo();
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                // Only code "-1" keeps the pair for a resend. Any other failure drops the saved
                // data, so that pair is never retried.
                if ("-1".equals(errorCode)) {//network error and save data
                    saveLastGpsInfo(latitude, longitude);
                } else {
                    clearSavedGpsInfo();
                }
            }
        });
    }

    private void showDialog(int creditNum, String logoUrl) {
        CreditDialog dialog = new CreditDialog(getApplicationContext(), creditNum, logoUrl);
        dialog.setIsSound(true);
        dialog.showBySelfClose();
    }

    private void getStopThreshold() {
        // On success the server's seconds are stored as milliseconds, for example 30 becomes
        // 30000. On failure the values in Config stay as they were and isStopThresholdOk stays
        // false.
        ApiManager.getStopThreshold(mContext, new ApiManager.StopThresholdListener() {
            @Override
            public void onSuccess(int timeThreshold, int distanceThreshold) {
                //服务器返回秒，需要转换成毫秒
                Config.timeThreshold = timeThreshold * 1000;
                // The distance is in metres and is used as given.
                Config.distanceThreshold = distanceThreshold;
                Log.d(TAG, "getStopThreshold timeThreshold: " + timeThreshold + " distanceThreshold: " + distanceThreshold);
                isStopThresholdOk = true;
            }

            @Override
            public void onFailed(String error) {
            }
        });
    }

    /**
     * Registered for CONNECTIVITY_ACTION. Each time the network is found connected while storage
     * permission is held, the receiver resends the saved pair. sendGpsInfo then clears the pair or
     * keeps it, depending on the result.
     */
    class NetWorkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "onReceive CONNECTIVITY_ACTION");
                if (NetworkUtils.isConnected(context)) {
                    if (hasStoragePermission()) {
                        Log.d(TAG, "onReceive connected");
                        String latitudeStr = spGps.getString(KEY_LATITUDE, null);
                        String longitudeStr = spGps.getString(KEY_LONGITUDE, null);
                        //判断是否需要补传数据
                        if (latitudeStr != null && longitudeStr != null) {
                            // The strings were written with String.valueOf(double), so
                            // Double.valueOf reads back the same numbers. For example, "31.2304"
                            // becomes 31.2304.
                            sendGpsInfo(Double.valueOf(latitudeStr), Double.valueOf(longitudeStr));
                        }
                    }
                }
            }
        }
    }

    //判断是否需要弹出抢油页面，如果用户在设置中关闭了所有弹窗便不需要弹出
    private boolean isNotShowDialog() {
        // If the system setting is absent, the exception is caught and the value stays 0. That
        // means dialogs are shown and GPS data is handled.
        int value = 0;
        try {
            value = Settings.System.getInt(getContentResolver(), "do_not_show_oil_dialog");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "isNotShowDialog value: " + value);
        // Any positive value turns dialogs off. Stop locations are then neither sent nor saved.
        return value > 0;
    }

    private boolean hasStoragePermission() {
        boolean hasPerm = LitePermissions.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        Log.d(TAG, "hasStoragePermission storage permission: " + hasPerm);
        return hasPerm;
    }

    private void saveLastGpsInfo(double latitude, double longitude) {
        // The preferences are fetched again so the field is valid even when this runs before
        // onCreate has assigned it.
        spGps = getSharedPreferences(SP_GPS_NAME, Context.MODE_PRIVATE);
        spGps.edit()
                .putString(KEY_LATITUDE, String.valueOf(latitude))
                .putString(KEY_LONGITUDE, String.valueOf(longitude))
                .apply();
    }

    private void clearSavedGpsInfo() {
        // clear() removes every key in "sp_gps", which here means both coordinates.
        spGps.edit().clear().apply();
    }
}
