/*
 * Shows the app version and an upgrade entry, and lets the user switch ProgressService on or off,
 * with the choice kept in a private preferences file. It also holds a test path for sending preset
 * GPS points. Tapping the version text six times within two seconds sets a flag. After that, each
 * long press on the same text sends the next of four stored coordinates through ApiManager and
 * shows the returned score in a CreditDialog. The upgrade check can broadcast the local exit
 * action that every BaseActivity listens for, closing the whole stack.
 */
package com.quarero.carnet.lottery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quarero.carnet.autolayout.utils.PreferencesUtils;
import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.upgrade.UpgradeConfig;
import com.quarero.carnet.lottery.upgrade.UpgradeListener;
import com.quarero.carnet.lottery.upgrade.UpgradePresenter;
import com.quarero.carnet.lottery.utils.PackageUtil;
import com.quarero.carnet.lottery.utils.ToastUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AboutActivity";

    private ImageView ivBack;
    private TextView tvVersionName;
    private RelativeLayout rlUpgrade;
    private ImageView ivNew;
    private ToggleButton tglServerControl;
    private SharedPreferences preferences;
    public static final String PREF_SERVER_NAME = "pref_server_name";
    public static final String KEY_SERVER_OPEN = "key_server_open";

    /**
     * Tap counter and the time of the first counted tap, used by triggerBackDoor to detect six
     * taps within a 2000 ms window.
     */
    private int time = 0;
    private long beginTime;
    /**
     * Once set to true it stays true for the life of this activity instance, because nothing
     * resets it.
     */
    private boolean isBackDoorOpened = false;
    /**
     * Index into the parallel latitudes and longitudes arrays. Only latitudes.length bounds the
     * wrap-around, so both arrays must keep the same length.
     */
    private int index = 0;
    private double latitudes[] = {30.5530334844, 30.553005765, 30.5573345244, 30.5663338519};
    private double longitudes[] = {104.0709136522, 104.0672873056, 104.0633498228, 104.0754232046};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvVersionName = (TextView) findViewById(R.id.tvVersionName);
        rlUpgrade = (RelativeLayout) findViewById(R.id.rlUpgrade);
        ivNew = (ImageView) findViewById(R.id.ivUpgradeNew);
        tglServerControl = (ToggleButton) findViewById(R.id.tglServerControl);
        ivBack.setOnClickListener(this);
        rlUpgrade.setOnClickListener(this);
        tvVersionName.setOnClickListener(this);

        String versionName = PackageUtil.getAppVersionName(this);
        tvVersionName.setText(versionName);
        if (isShowUpgradeNew()) {
            ivNew.setVisibility(View.VISIBLE);
        } else {
            ivNew.setVisibility(View.GONE);
        }

        preferences = getSharedPreferences(PREF_SERVER_NAME, MODE_PRIVATE);
        // A missing key counts as on, so the toggle starts checked and the service is treated as
        // enabled on first launch.
        boolean isServerOpen = preferences.getBoolean(KEY_SERVER_OPEN, true);
        tglServerControl.setChecked(isServerOpen);
        tglServerControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved before the service is started or stopped. apply() writes
                // asynchronously, so onCreate of a later instance reads the saved value.
                preferences.edit().putBoolean(KEY_SERVER_OPEN, isChecked).apply();
                if (isChecked) {
                    startService(new Intent(AboutActivity.this, ProgressService.class));
                } else {
                    stopService(new Intent(AboutActivity.this, ProgressService.class));
                }
            }
        });

        tvVersionName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                triggerSendGps();
                // Returning false leaves the long press unconsumed, so the view may also deliver a
                // normal click when the press ends, which counts as a tap toward triggerBackDoor.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvVersionName:
                triggerBackDoor();
                break;
            case R.id.rlUpgrade:
                UpgradePresenter.getInstance().CheckUpgrade(this, true, new UpgradeListener() {
                    @Override
                    public void onAppExit() {
                        // Sent through LocalBroadcastManager, so every open BaseActivity
                        // registered for this action finishes, including this one.
                        Intent intent = new Intent(ACTION_LOCAL_EXIT);
                        LocalBroadcastManager.getInstance(AboutActivity.this).sendBroadcast(intent);
                    }
                });
                break;
        }
    }

    /**
     * The badge shows only when the stored upgrade version code is strictly greater than the
     * installed one. For example, stored 59 against installed 58 shows it, and equal values hide
     * it.
     */
    private boolean isShowUpgradeNew() {
        int upgradeVersionCode = PreferencesUtils.getInt(this, UpgradeConfig.VERSION_CODE_KEY);
        int appVersionCode = PackageUtil.getAppVersionCode(this);
        return upgradeVersionCode > appVersionCode;
    }

    /**
     * Counts taps and checks the time only on the sixth tap. Taps starting at 0 ms with the sixth
     * at 1500 ms give 1500 < 2000, which opens the flag. If the sixth tap lands at 2500 ms, the
     * counter and start time reset and the next tap starts a new window. Once the flag is open,
     * further taps are ignored.
     */
    private void triggerBackDoor() {
        if (!isBackDoorOpened) {
            if (time == 0) {
                beginTime = System.currentTimeMillis();
            }
            time++;

            if (time >= 6) {
                long currTime = System.currentTimeMillis();
                if (currTime - beginTime < 2000) {
                    isBackDoorOpened = true;
                    ToastUtil.showToast(this, "back door open.");
                } else {
                    time = 0;
                    beginTime = 0;
                }
            }
        }
    }

    /**
     * Does nothing until the flag is open. It sends the current point and then advances with
     * wrap-around, so with four points the index runs 0, 1, 2, 3, 0.
     */
    private void triggerSendGps() {
        if (isBackDoorOpened) {
            Log.d(TAG, "triggerSendGps index: " + index);
            sendGpsInfo(latitudes[index], longitudes[index]);

            index++;
            index = index % latitudes.length;
        }
    }

    private void sendGpsInfo(double latitude, double longitude) {
        ApiManager.sendGpsInfo(this, latitude, longitude,
                new ApiManager.GpsSendListener() {
                    @Override
                    public void onSuccess(String score, String logoUrl) {
                        // score is parsed with Integer.parseInt, so a non-numeric string from the
                        // server throws NumberFormatException in this callback.
                        showDialog(Integer.parseInt(score), logoUrl);
                    }

                    @Override
                    public void onFailed(String errCode, String msg) {
                        ToastUtil.showToast(AboutActivity.this, "sendGpsInfo failed");
                    }
                });
    }

    private void showDialog(int creditNum, String url) {
        CreditDialog dialog = new CreditDialog(getApplicationContext(), creditNum, url);
        dialog.setIsSound(true);
        dialog.showBySelfClose();
    }
}
