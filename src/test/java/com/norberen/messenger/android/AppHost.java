package com.norberen.messenger.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norberen.messenger.android.service.NMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app in Robolectric: binds NMService, starts the activities the
 * app starts, pauses the one below, hands results back, and honours CLEAR_TOP.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final NMService service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();

    public AppHost() {
        // A user touches the screen: in touch mode lists select no row on layout.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        service = Robolectric.buildService(NMService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NMService.class), service.onBind(null));
    }

    /** Ends the app's session and service, and drops the app's singletons for the next test. */
    public void close() throws Exception {
        if (service.getSession() != null) {
            service.getSession().logout();
        }
        service.onDestroy();
        AppState.reset();
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(new ShadowActivity.IntentForResult(intent, -1, null));
        return top();
    }

    /** The activity in front, or null once the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user leaves the app (Home): the activity in front pauses and stops. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
    }

    /** Starts an activity from outside the app, as the tap on a notification does. */
    public void open(Intent intent) {
        start(new ShadowActivity.IntentForResult(intent, -1, null));
    }

    /** The user leaves the app (home) and comes back: every activity stops, the front one starts again. */
    public void leaveAndReturn() {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().isResumed()) {
                controller.pause();
            }
            controller.stop();
        }
        stack.get(stack.size() - 1).restart().resume();
        step();
    }

    /** Runs the app until the condition holds (false after the timeout). */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs what is due on the main thread and follows started and finished activities. */
    public void step() {
        while (follow()) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        while (follow()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean follow() {
        ShadowActivity.IntentForResult next = stack.isEmpty() ? null
                : shadowOf(top()).getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            start(next);
            return true;
        } else if (top() != null && top().isFinishing()) {
            finishTop(true);
            return true;
        }
        return false;
    }

    /** Saves a PNG of the front activity's window, and of a dialog over it, under target/. */
    public void screenshot(String name) throws IOException {
        save(top().getWindow().getDecorView(), name);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View view, String name) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void start(ShadowActivity.IntentForResult request) {
        Intent intent = request.intent;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).get().finish();
                        finishTop(false);
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        stack.get(i).newIntent(intent).resume();
                        return;
                    }
                    stack.get(i).get().finish();
                    finishTop(false);
                    break;
                }
            }
        }
        if (!stack.isEmpty() && top().isResumed()) {
            stack.get(stack.size() - 1).pause();
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        requests.add(request);
    }

    private void finishTop(boolean resumeBelow) {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
        ShadowActivity shadow = shadowOf(done.get());
        if (done.get().isResumed()) {
            done.pause();
        }
        done.stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (request.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(request.intent, shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            if (resumeBelow && !below.get().isFinishing()) {
                below.resume();
            }
        }
    }
}
