/*
 * Base for the app's activities that lets any one of them close all the others. Each instance
 * registers a receiver for the local exit action in onCreate, removes it in onDestroy, and
 * finishes itself when that action arrives. The action travels through the in-process
 * LocalBroadcastManager, so it never leaves the app.
 */
package com.quarero.carnet.lottery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quarero.carnet.autolayout.AutoLayoutActivity;

public class BaseActivity extends AutoLayoutActivity {
    public final String ACTION_LOCAL_EXIT = "action_local_exit";

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_LOCAL_EXIT.equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(ACTION_LOCAL_EXIT);
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }
}
