/*
 * Runs MainActivity as a plain Java program: main runs the start() test through JUnit so that
 * Robolectric sets up Android, and exits with 1 on the first failure. start() loads the page,
 * parses -Dcalls into method names and string arguments, and invokes each one reflectively on the
 * object the page sees as android. After each step, settle() idles the app, answers permission
 * requests and screens, and prints new output. The counters and the answered list persist across
 * rounds, so nothing that was printed or answered is handled a second time.
 */
package com.welrarix.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): launches MainActivity as Android does, finishes the page load, then plays the page by
 * calling the `android` object's methods named in -Dcalls (e.g. "callAndroidCacheSize();callAndroidLogined('42')"),
 * grants permission prompts as a user would, and prints the JS calls, toasts, dialogs and screens that result.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The numbers of toasts, dialogs and AgentWeb log lines already printed; report() prints only
     * the entries past them.
     */
    private int toasts, dialogs, jsLogs;
    /**
     * getLastRequestedPermission keeps returning the same request, so without this list it would
     * be granted again on every round.
     */
    private final List<Object> answered = new ArrayList<>();

    public static void main(String[] args) {
        // Only the first failure's trace is printed, because the program exits inside the loop.
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // An empty or absent property sends no url extra, so MainActivity loads its default page.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            launch.putExtra("url", url);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = findWebView(main.getWindow().getDecorView());
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the URL
        // that was last loaded, as a real WebView would call it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        settle(main);
        Object android = shadowOf(webView).getJavascriptInterface("android");
        // Matches a name followed by parenthesised arguments that contain no closing bracket, so
        // "callAndroidLogined('42')" gives callAndroidLogined and '42', while an argument
        // containing ')' is cut short.
        Matcher call = Pattern.compile("(\\w+)\\(([^)]*)\\)").matcher(System.getProperty("calls", ""));
        while (call.find()) {
            List<String> values = new ArrayList<>();
            // Takes single-quoted, double-quoted or bare comma-separated tokens, so "'a b', 7"
            // gives "a b" and "7". Every value is passed as a String, so a target method with an
            // int parameter makes invoke throw.
            Matcher arg = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^,\\s]+)").matcher(call.group(2));
            while (arg.find()) {
                values.add(arg.group(1) != null ? arg.group(1) : arg.group(2) != null ? arg.group(2) : arg.group(3));
            }
            System.out.println("page calls android." + call.group(0));
            Object answer = find(android, call.group(1), values.size()).invoke(android, values.toArray());
            if (answer != null) {
                System.out.println("  returns " + answer);
            }
            settle(main);
        }
    }

    /**
     * Returns the first public method, inherited ones included, whose name and parameter count
     * match. Overloads with the same count are not told apart, and a missing method throws.
     */
    private static Method find(Object target, String name, int arguments) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + arguments + " arguments");
    }

    /** Runs the app until it is idle, granting what it asks for, and prints what it shows. */
    private void settle(MainActivity main) throws InterruptedException {
        // Twenty rounds with a 100 ms sleep give about two seconds of real time per step, so
        // background work such as downloads can post its results back. Only one started activity
        // is taken in each round.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            grantRequestedPermissions(main);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // Permission-request intents are not shown as screens, since grantRequestedPermissions
            // has already answered them.
            if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                System.out.println("screen: " + describe(started.intent));
                if (started.intent.getComponent() != null
                        && started.intent.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
                    // The prompt runs in its own controller, and its result is handed back to
                    // MainActivity as onActivityResult would deliver it.
                    ActivityController<PermissionActivity> prompt = Robolectric.buildActivity(PermissionActivity.class, started.intent).setup();
                    grantRequestedPermissions(prompt.get());
                    shadowOf(main).receiveResult(started.intent, shadowOf(prompt.get()).getResultCode(), shadowOf(prompt.get()).getResultIntent());
                }
            }
            report();
            Thread.sleep(100);
        }
    }

    private void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && !answered.contains(request)) {
            answered.add(request);
            // The permissions are granted to the application first, so that checks made while
            // handling the result pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            System.out.println("permission granted: " + String.join(", ", request.requestedPermissions));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    private void report() {
        // AgentWeb.quickCallJs logs every call it builds under this tag, so these lines are the
        // page's JavaScript calls.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AgentWeb");
        for (; jsLogs < logs.size(); jsLogs++) {
            System.out.println("js: " + logs.get(jsLogs).msg);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            // Only the latest toast text can be read, so when several toasts appear in one round,
            // only the last of them is printed.
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            System.out.println("dialog: " + texts(shown.get(dialogs).getWindow().getDecorView()));
        }
    }

    private static String describe(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    /**
     * Returns a TextView's text plus a space, or the concatenated text of a ViewGroup's children
     * with whitespace runs collapsed to one space, and "" for any other view.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString().replaceAll("\\s+", " ");
    }

    /**
     * Searches depth-first and returns the first WebView it finds, or null when the tree holds
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
