/*
 * Runs the app's launch path under Robolectric. It creates SplashActivity, grants the permissions
 * it asked for and lets time pass. It then prints the visible texts of either the dialog Splash
 * left showing or the MainActivity it started.
 */
package com.quarero.carnet.lottery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command, {@code mvn -B -q test -Dtest=AppStart}. AppTestBase
 * starts stubs/server/LotteryServer on a free local port and points the app at it through the
 * http proxy properties; this opens the launcher activity, does the host's part (Allow on the
 * permission request, the clock and the main looper), prints the screen that shows with its texts,
 * and AppTestBase stops the server.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // No request means Splash did not ask for permissions, so nothing is granted.
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // The result array holds one PERMISSION_GRANTED for each requested permission, in the
            // same order, as a real grant would deliver it.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Advances the main looper's clock by two seconds so that delayed Splash work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Splash either moves on and finishes, or stays and shows a dialog.
        waitFor(() -> splash.isFinishing() || (latestDialog() != null && latestDialog().isShowing()));
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("SplashActivity, dialog", dialog.getWindow().getDecorView());
            return;
        }
        // MainActivity is built from the exact intent Splash started, so its state extra picks the
        // fragment. Idling afterwards runs work posted during setup.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print("MainActivity (" + next.getStringExtra("state") + ")", main.getWindow().getDecorView());
    }

    private static void print(String screen, View root) {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen + "\nTexts:" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected depth-first in child order, each as " [text]". For example, a title
        // and a button give " [Title] [OK]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
