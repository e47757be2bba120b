package com.norberen.messenger.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Not a test: starts the app in Robolectric from the launcher intent, taps through the licence,
 * types the sign-in values given as -Duser, -Dpassword, -Dserver, -Dport, taps Sign-in (and
 * Continue on an untrusted certificate), and saves a screenshot of each screen under
 * target/screenshots. See README, "Run".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RunApp.PlatformTabHost.class, RunApp.PlatformTabSpec.class})
public class RunApp {
    /**
     * Robolectric's own TabHost shadow puts the tab indicators into the TabHost and hides no tab;
     * these empty shadows let the platform's TabHost code run, as on a phone.
     */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    private AppHost host;

    @Test
    public void run() throws Exception {
        host = new AppHost();
        host.launch();
        host.waitFor(() -> host.top() instanceof LoginActivity, 10000);
        shot("1-login");
        DialogFragment eula = fragment("LicenseFrag");
        if (eula != null) {
            eula.getDialog().findViewById(R.id.positiveButton).performClick();
            host.step();
        }
        LoginActivity login = (LoginActivity) host.top();
        ((EditText) login.findViewById(R.id.loginName)).setText(System.getProperty("user", ""));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        ((EditText) login.findViewById(R.id.address)).setText(System.getProperty("server", "127.0.0.1"));
        ((EditText) login.findViewById(R.id.port)).setText(System.getProperty("port", "8300"));
        shot("2-sign-in-typed");
        login.findViewById(R.id.loginButton).performClick();
        host.waitFor(() -> !(host.top() instanceof LoginActivity) || fragment("ERROR_DF") != null, 20000);
        DialogFragment prompt = fragment("ERROR_DF");
        if (prompt != null) {
            shot("3-sign-in-message");
            // The untrusted certificate prompt is the one with a Cancel button.
            if (((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
                ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.waitFor(() -> !(host.top() instanceof LoginActivity) || fragment("ERROR_DF") != null, 20000);
            }
        }
        if (host.top() instanceof MessengerMain) {
            host.waitFor(() -> false, 2000);
            shot("4-main");
        } else {
            shot("4-sign-in-result");
        }
        System.out.println("Screens reached: see target/screenshots; now on "
                + (host.top() == null ? "nothing (closed)" : host.top().getClass().getSimpleName()));
        if (host.service.getSession() != null) {
            host.service.getSession().logout();
        }
    }

    private DialogFragment fragment(String tag) {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        DialogFragment f = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    private void shot(String name) throws Exception {
        host.step();
        host.screenshot(name);
        System.out.println("screen: target/screenshots/" + name + ".png");
    }
}
