/*
 * Picks the fragment for the state extra that SplashActivity passed and runs an upgrade check each
 * time the screen is created. It also offers a confirmed quit, which tells ProgressService to exit
 * before closing. If the upgrade check calls onAppExit, the call is turned into a local
 * ACTION_LOCAL_EXIT broadcast.
 */
package com.quarero.carnet.lottery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.quarero.carnet.lottery.dialog.TimaDialog;
import com.quarero.carnet.lottery.upgrade.UpgradeListener;
import com.quarero.carnet.lottery.upgrade.UpgradePresenter;

/**
 * Shows BindNeedFragment or BindReadyFragment for the state SplashActivity found, with its info
 * and info2 as the fragment's arguments.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This runs only on a first creation. After recreation the fragment manager restores the
        // fragment itself, and adding another would stack two in flContent.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            String state = getIntent().getStringExtra("state");
            if (SplashActivity.State.NoBindWithInfo.name().equals(state)) {
                fragment = new BindNeedFragment();
            } else if (SplashActivity.State.BindWithInfo.name().equals(state)) {
                fragment = new BindReadyFragment();
            }
            // An absent or unknown state leaves flContent empty. All intent extras, info and info2
            // included, become the fragment's arguments.
            if (fragment != null) {
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.flContent, fragment).commit();
            }
        }

        // Unlike the fragment setup above, this check runs on every onCreate, recreations
        // included.
        UpgradePresenter.getInstance().CheckUpgrade(this, false, new UpgradeListener() {
            @Override
            public void onAppExit() {
                Intent intent = new Intent(ACTION_LOCAL_EXIT);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Cancel only dismisses the dialog. OK dismisses it and then calls quit.
     */
    public void showQuitDialog() {
        TimaDialog dialog = new TimaDialog(this);
        dialog.buildDialog(getString(R.string.prompt), getString(R.string.you_sure_to_quit),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        quit();
                    }
                });
        dialog.show();
    }

    /**
     * Stops ProgressService and closes the screen.
     */
    public void quit() {
        // The service gets the EXIT flag through a start request instead of a stopService call,
        // and the screen finishes right after sending it.
        Intent intent = new Intent(this, ProgressService.class);
        intent.putExtra(ProgressService.EXIT, true);
        startService(intent);
        finish();
    }
}
