/*
 * Drives the built-in login screen. openScreen pre-fetches, asks for a login token and builds the
 * LoginAuthActivity from the intent the SDK started. Tests then read the screen's root children by
 * index: 0 title, 1 masked number, 3 login button, 4 loading view. They check the login and
 * loading flow, a re-fetch updating the number, quitting, back press and the UI config texts.
 */
package cc.selvozo.linkaccount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginAuthActivityTest extends SdkTestBase {
    /**
     * Set by openScreen, so that tests can finish the activity or press back on it.
     */
    private LoginAuthActivity activity;

    /** getLoginToken after a pre-login; the screen it starts, with its views in order. */
    private ViewGroup openScreen(LinkAccount linkAccount) {
        linkAccount.preLogin(3000);
        awaitHeard("success 0");
        linkAccount.getLoginToken(3000);
        // After a successful pre-login, getLoginToken is expected to start LoginAuthActivity. The
        // intent is taken from the shadow application and replayed through Robolectric.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginAuthActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(LoginAuthActivity.class, intent).setup().get();
        // The first child of the content frame is the screen's own root layout.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(ViewGroup screen, int index) {
        return ((TextView) screen.getChildAt(index)).getText().toString();
    }

    @Test
    public void theScreenLogsIn() {
        LinkAccount linkAccount = start();
        ViewGroup screen = openScreen(linkAccount);
        assertEquals("一键登录", text(screen, 0));
        // 13800138000, set by SdkTestBase.sim, is masked as its first three digits, four stars and
        // its last four digits.
        assertEquals("138****8000", text(screen, 1));
        assertEquals("本机号码一键登录", text(screen, 3));
        View loading = screen.getChildAt(4);
        assertEquals(View.GONE, loading.getVisibility());

        // The loading view must show as soon as the button is clicked. It stays until
        // closeLoadingView hides it on the main looper, hence the await.
        screen.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        awaitHeard("success 1 6666 138****8000");
        linkAccount.closeLoadingView();
        await(() -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void aNewNumberShowsAndQuitCloses() {
        LinkAccount linkAccount = start();
        ViewGroup screen = openScreen(linkAccount);
        // A new line number plus a fresh pre-login must update the number already on screen:
        // 13912345678 masks to 139****5678.
        shadowOf(telephony).setLine1Number("13912345678");
        linkAccount.preLogin(3000);
        await(() -> text(screen, 1).equals("139****5678"));

        linkAccount.quitAuthActivity();
        await(() -> activity.isFinishing());
    }

    @Test
    public void backFailsWith10010() {
        openScreen(start());
        // Back reports 10010 to the login-token ability, 1.
        activity.onBackPressed();
        awaitHeard("failed 1 {\"code\":10010");
    }

    @Test
    public void theScreenShowsTheUiConfig() {
        LinkAccount linkAccount = start();
        linkAccount.setAuthUIConfig(new AuthUIConfig.Builder().setTitleText("欢迎").setLoginButtonText("登录").create());
        ViewGroup screen = openScreen(linkAccount);
        assertEquals("欢迎", text(screen, 0));
        assertEquals("登录", text(screen, 3));
    }
}
