/*
 * Builds the auth screen in code from the AuthUIConfig held by LinkAccount and fills it from the
 * launching intent's extras. It talks to the rest of the SDK only through local broadcasts: it
 * sends events made by Keys.mainIntent and listens on the login action for the events that change
 * it. The receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package cc.selvozo.linkaccount;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.selvozo.linkaccount.util.Keys;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

/**
 * The auth screen: the pre-fetched number with a login button. The login tap sends 40206 and
 * shows a loading indicator until 40208; 40218 shows a new number, 40202 closes the screen, and
 * leaving it with back sends 40203.
 */
public class LoginAuthActivity extends Activity {
    /**
     * Indexed by the operatorType extra. 0, or a missing extra, gives an empty slogan and 1 to 3 a
     * carrier's line; any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] SLOGANS = {"", "中国移动提供认证服务", "中国联通提供认证服务", "中国电信提供认证服务"};

    private TextView mobileView;
    private TextView sloganView;
    private ProgressBar loadingView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a code reads as -1 and, like any other unlisted code, is
            // ignored.
            switch (intent.getIntExtra("code", -1)) {
                case 40218:
                    showNumber(intent);
                    break;
                case 40202:
                    finish();
                    break;
                case 40208:
                    loadingView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthUIConfig config = LinkAccount.getInstance().getUiConfig();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in pixels; the text sizes below are in scaled pixels.
        layout.setPadding(48, 96, 48, 48);

        TextView titleView = new TextView(this);
        titleView.setText(config.getTitleText());
        titleView.setTextSize(20);
        mobileView = new TextView(this);
        mobileView.setTextSize(28);
        mobileView.setPadding(0, 48, 0, 16);
        sloganView = new TextView(this);
        Button loginButton = new Button(this);
        loginButton.setText(config.getLoginButtonText());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                send(40206);
            }
        });
        // Created after the button's listener is set but before any click can happen, so the
        // listener always finds it.
        loadingView = new ProgressBar(this);
        loadingView.setVisibility(View.GONE);

        // The order of children is relied on: the login button must stay at index 3, which the
        // example taps.
        layout.addView(titleView);
        layout.addView(mobileView);
        layout.addView(sloganView);
        layout.addView(loginButton);
        layout.addView(loadingView);
        setContentView(layout);
        showNumber(getIntent());
        // Registered only after every view exists, so a broadcast can never reach showNumber or
        // loadingView before they are set.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cc.linkedme.linkaccount.LOGIN_ACTION"));
    }

    private void showNumber(Intent intent) {
        mobileView.setText(intent.getStringExtra("mobile"));
        sloganView.setText(SLOGANS[intent.getIntExtra("operatorType", 0)]);
    }

    private void send(int code) {
        Intent intent = Keys.mainIntent(code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Sent before super finishes the activity, so the event goes out while the screen still
        // exists.
        send(40203);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
