/*
 * Checks that CreditDialog shows as an overlay and beeps only when asked. It also checks that the
 * credit is split into one view per digit, the logo loads from the stub server, and the dialog
 * closes itself after five seconds.
 */
package com.quarero.carnet.lottery;

import android.os.Looper;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.carnet.lottery.view.NumberView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreditDialogTest extends AppTestBase {

    /**
     * hdpi gives a density of 1.5, so 32sp is 48 px and the size check cannot pass on a 1:1 scale.
     */
    @Test
    @Config(qualifiers = "hdpi")
    public void showsCreditDigitsAndLogoOverOtherAppsWithSoundThenClosesItself() throws Exception {
        CreditDialog dialog = new CreditDialog(app, 25, "http://pro.lottery-api.example/QylInterface/img/logo.png");
        dialog.setIsSound(true);
        dialog.showBySelfClose();
        assertTrue(dialog.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        NumberView credit = dialog.findViewById(R.id.nvCredit);
        ImageView logo = dialog.findViewById(R.id.ivLogo);
        // The digit views and Glide's logo load arrive asynchronously, so the test waits for both.
        waitFor(() -> credit.getChildCount() == 2 && logo.getDrawable() != null);
        assertEquals("2", ((TextView) credit.getChildAt(0)).getText().toString());
        assertEquals("5", ((TextView) credit.getChildAt(1)).getText().toString());
        assertEquals("32sp", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                app.getResources().getDisplayMetrics()), ((TextView) credit.getChildAt(0)).getTextSize(), 0.5f);

        // Five seconds of looper time reach SHOW_TIME, so the dialog must be dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());

        // A second dialog without setIsSound plays no tone, so the count stays at 1.
        new CreditDialog(app, 5, "").showBySelfClose();
        assertEquals("no sound unless asked", 1, ShadowToneGenerator.getPlayedTones().size());
    }
}
