/*
 * Drives MainActivity under Robolectric in its two states, chosen by the state extra.
 * NoBindWithInfo shows a four-digit code in four text views plus a QR image; BindWithInfo shows
 * the credit. Timed steps advance the paused main looper with idleFor, and server outcomes are
 * awaited with waitFor. In the quit and unbind dialogs, button2 confirms.
 */
package com.quarero.carnet.lottery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Runs the full setup lifecycle with the three extras the splash screen hands over: state,
     * info (code or credit) and info2 (QR URL or phone number).
     */
    private MainActivity open(String state, String info, String info2) {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("state", state).putExtra("info", info).putExtra("info2", info2);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Joins the four digit views, so a shown code reads as one string such as 1234 and an empty
     * display reads as the empty string.
     */
    private String code(Activity main) {
        View root = main.getWindow().getDecorView();
        return text(root, R.id.tvCode1) + text(root, R.id.tvCode2) + text(root, R.id.tvCode3)
                + text(root, R.id.tvCode4);
    }

    private static void idleFor(int seconds) {
        // Advances the paused main looper's clock and runs every delayed task that falls due,
        // which plays out the 180-second code countdown without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bindScreenShowsCodeAndQrAndFetchesNewCodeAfter180s() throws Exception {
        MainActivity main = open("NoBindWithInfo", "----", "http://pro.lottery-api.example/QylInterface/img/qr_0.png");
        assertEquals("----", code(main));
        ImageView qr = (ImageView) view(main, R.id.ivQr);
        waitFor(() -> qr.getDrawable() != null);
        // One second after opening, the countdown reads between 170s and 179s. Another 179 seconds
        // bring it to 180, when the activity must fetch a fresh four-digit code.
        idleFor(1);
        assertTrue(text(main.getWindow().getDecorView(), R.id.tvCodeTime).matches("17\\ds"));
        idleFor(179);
        waitFor(() -> code(main).matches("\\d{4}"));
        assertEquals(View.GONE, view(main, R.id.rlError).getVisibility());
        assertEquals("a short code is not shown", "", code(open("NoBindWithInfo", "12", "")));
    }

    @Test
    public void codeErrorPanelWhenOfflineOrFailedAndTryAgain() throws Exception {
        MainActivity main = open("NoBindWithInfo", "----", "");
        // Going offline before the countdown ends makes the refresh fail with the no-network
        // message, and the countdown text is hidden while the error panel shows.
        setOnline(false);
        idleFor(180);
        assertEquals(View.VISIBLE, view(main, R.id.rlError).getVisibility());
        assertEquals(View.GONE, view(main, R.id.tvCodeTime).getVisibility());
        assertEquals(app.getString(R.string.code_get_no_network), text(view(main, R.id.rlError), R.id.tvErrorMsg));

        setOnline(true);
        // Online but with the server stopped, a retry shows a busy dialog and then, once the
        // request fails, the generic failure message.
        server.stop();
        view(main, R.id.tvErrorToTry).performClick();
        Dialog busy = latestDialog();
        assertTrue(busy.isShowing());
        waitFor(() -> !busy.isShowing());
        assertEquals(app.getString(R.string.code_get_failed), text(view(main, R.id.rlError), R.id.tvErrorMsg));

        startServer(new java.util.Properties());
        view(main, R.id.tvErrorToTry).performClick();
        waitFor(() -> view(main, R.id.rlError).getVisibility() == View.GONE);
        assertFalse(busy.isShowing());
        assertTrue(code(main).matches("\\d{4}"));
        assertEquals(View.VISIBLE, view(main, R.id.tvCodeTime).getVisibility());
    }

    @Test
    public void boundScreenShowsCredit() {
        MainActivity main = open("BindWithInfo", "88", "13800000000");
        assertEquals("88", text(main.getWindow().getDecorView(), R.id.tvCredit));
    }

    @Test
    public void unbindAsksThenQuitsOnSuccessOnly() throws Exception {
        MainActivity main = open("BindWithInfo", "0", "13800000000");
        view(main, R.id.llUnbind).performClick();
        // Before any binding exists on the server, confirming unbind must fail with a toast and
        // leave the screen open.
        click(latestDialog(), R.id.dialog_generic_btn_button2);
        waitFor(() -> app.getString(R.string.unbind_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());

        bindDevice("13800000000");
        view(main, R.id.llUnbind).performClick();
        Dialog confirm = latestDialog();
        assertEquals(app.getString(R.string.you_sure_to_unbind),
                text(confirm.getWindow().getDecorView(), R.id.dialog_generic_htv_message));
        click(confirm, R.id.dialog_generic_btn_button2);
        waitFor(main::isFinishing);
        assertEquals(app.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());
        // A successful unbind also starts ProgressService with EXIT true, the same shutdown intent
        // that quitting sends.
        assertTrue(shadowOf(main).getNextStartedService().getBooleanExtra(ProgressService.EXIT, false));
    }

    @Test
    public void quitAsksThenStopsServiceAndFinishesAndCloseFinishes() {
        MainActivity main = open("NoBindWithInfo", "1234", "");
        view(main, R.id.llQuit).performClick();
        // button1 dismisses the quit dialog without effect; only button2 finishes the screen and
        // tells ProgressService to exit.
        click(latestDialog(), R.id.dialog_generic_btn_button1);
        assertFalse(main.isFinishing());
        view(main, R.id.llQuit).performClick();
        click(latestDialog(), R.id.dialog_generic_btn_button2);
        assertTrue(main.isFinishing());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(ProgressService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(ProgressService.EXIT, false));

        MainActivity bound = open("BindWithInfo", "0", "13800000000");
        view(bound, R.id.ivClose).performClick();
        assertTrue(bound.isFinishing());
    }

    /**
     * Clicks the view with the given id and checks that the started activity has the given class.
     * Robolectric only records startActivity, so the helper launches that intent itself and checks
     * that the back arrow finishes it.
     */
    private void assertOpensScreenWithBack(MainActivity main, int id, Class<? extends Activity> screen) {
        view(main, id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        view(activity, R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playMethodScreenWithBack() {
        assertOpensScreenWithBack(open("BindWithInfo", "0", ""), R.id.rlDescribe, PlayMethodActivity.class);
    }

    @Test
    public void howToBindScreenWithBack() {
        assertOpensScreenWithBack(open("NoBindWithInfo", "1234", ""), R.id.tvHowBind, HowBindActivity.class);
    }

    @Test
    public void simulatedStopOnBoundScreenShowsCreditOrToast() throws Exception {
        MainActivity main = open("BindWithInfo", "0", "13800000000");
        view(main, R.id.llStop).performClick();
        // While unbound, the simulated stop reports the failed send as a toast. Once the phone
        // number is bound, the server's answer is shown as a CreditDialog.
        waitFor(() -> "sendGpsInfo failed".equals(ShadowToast.getTextOfLatestToast()));

        bindDevice("13800000000");
        view(main, R.id.llStop).performClick();
        waitFor(() -> latestDialog() instanceof CreditDialog);
        assertNotNull(latestDialog().findViewById(R.id.nvCredit));
    }
}
