/*
 * Builds a dialog that shows a credit number and a logo image that Glide loads. When
 * showBySelfClose is called it shows the dialog, may beep, and dismisses it five seconds later.
 * Call setIsSound before showBySelfClose, because the tone is decided when showing starts.
 */
package com.quarero.carnet.lottery;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quarero.carnet.lottery.view.NumberView;

/**
 * Shows the credit a stop earned, with the sponsor's logo, and closes itself. It is shown with the
 * application context, also from ProgressService, so it is an overlay window.
 */
public class CreditDialog extends Dialog {
    private static final int SHOW_TIME = 5000;
    private static final int TONE_TIME = 300;

    private boolean isSound = false;

    public CreditDialog(Context context, int creditNum, String logoUrl) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dialog_credit);
        // From Android O onward the overlay window type is TYPE_APPLICATION_OVERLAY, and older
        // versions use TYPE_PHONE. The test expects the O case.
        getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE);

        ((NumberView) findViewById(R.id.nvCredit)).setNumString(String.valueOf(creditNum));
        Glide.with(context.getApplicationContext()).load(logoUrl).into((ImageView) findViewById(R.id.ivLogo));
    }

    public void setIsSound(boolean isSound) {
        this.isSound = isSound;
    }

    public void showBySelfClose() {
        show();
        // The tone generator is created only when sound is on. A null reference then tells the
        // delayed task that there is nothing to release.
        final ToneGenerator tone = isSound ? new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) : null;
        if (tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_TIME);
        }
        // Handler() binds to the calling thread's looper, so this must be called on a thread that
        // has one. After SHOW_TIME (5000 ms) the generator is released and the dialog dismissed,
        // well after the 300 ms beep has ended.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tone != null) {
                    tone.release();
                }
                dismiss();
            }
        }, SHOW_TIME);
    }
}
