/*
 * Hosts the store site in an AgentWeb WebView and connects it to native features: QR scanning,
 * payment results, sharing, push alias registration, image saving and file upload. Native events
 * arrive as broadcasts on a permission-protected receiver and are passed to page JavaScript
 * through quickCallJs. The page calls native code through the WebJsBridge object. Permission
 * requests with codes 100 and 101 continue in onPermissionGranted, and activity results with codes
 * 103 to 106 and 188 come back to onActivityResult. When a blank or payment page is left behind,
 * the activity relaunches itself with a "url" extra pointing at the home page, and that extra also
 * suppresses the splash overlay.
 */
package com.welrarix.push;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.jpush.android.api.JPushInterface;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.welrarix.sg.zxing.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BasePermissionActivity {
    private AgentWeb agentWeb;
    private WebJsBridge jsBridge;
    private WebView webView;
    //首页
    private String homeUrl = "http://m.store.example";
    /**
     * Last http(s) URL followed outside the chat host, used by back navigation. The initializer
     * runs before onCreate, so it starts from the default homeUrl, not from a "url" extra.
     */
    private String lastPageUrl = homeUrl;
    /**
     * Set when an Alipay app link is handed to another app; the next such link relaunches the
     * activity on homeUrl instead.
     */
    private boolean awaitingAlipayReturn;
    /**
     * registrationId comes from the JPUSH_REGISTER broadcast and userId from LOGINED. The alias is
     * set by whichever of the two arrives second, so either order works.
     */
    private String registrationId, userId;
    /**
     * Pending upload callback from onShowFileChooser. It must be answered once, with results or
     * null, and then cleared so the page can open the chooser again.
     */
    private ValueCallback<Uri[]> filePathCallback;

    FrameLayout container;
    /**
     * The splash overlay sits on the content root only on a launch without a "url" extra; it is
     * removed 2000 ms after a page finishes.
     */
    private ViewGroup rootView;
    private View splashView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //扫码、支付、分享、推送注册、登录通知
        IntentFilter filter = new IntentFilter();
        filter.addAction("handleDecode_scan");
        filter.addAction("action_pay");
        filter.addAction("action_share");
        filter.addAction("JPUSH_REGISTER");
        filter.addAction("LOGINED");
        // Only senders holding this app permission can deliver these actions; the receiver is
        // unregistered in onDestroy.
        registerReceiver(appReceiver, filter, "com.welrarix.push.permission.APP_BROADCAST", null);
        JPushInterface.init(this);

        disableHiddenApiWarning();

        // A non-empty "url" extra marks a self-relaunch and replaces the start page, so no splash
        // is added.
        String initURL = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(initURL)) {
            homeUrl = initURL;
        } else {
            //添加闪屏页引导图
            rootView = findViewById(android.R.id.content);
            splashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
            rootView.addView(splashView);
        }


        container = findViewById(R.id.layout_container);
        // Builds the WebView inside the container, routes navigation through pageClient and
        // chromeClient, and loads homeUrl, which may already have been replaced above.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .closeIndicator()
                .setWebViewClient(pageClient)
                .setWebChromeClient(chromeClient)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DERECT)
                .createAgentWeb()
                .ready()
                .go(homeUrl);

        //注册供js调用的对象
        jsBridge = new WebJsBridge(agentWeb, this);
        // Exposes the bridge to page scripts under the name "android"; the bridge is created after
        // agentWeb because it is built from it.
        agentWeb.getJsInterfaceHolder().addJavaObject("android", jsBridge);
        webView = agentWeb.getWebCreator().getWebView();
        // Lets page audio and video start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        //长按图片时申请存储权限后保存
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int type = webView.getHitTestResult().getType();
                // Returning false for non-image hits leaves the WebView's default long-press
                // handling in place.
                if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    return false;
                }
                // Saving happens in onPermissionGranted with code 100, which reads the hit-test
                // result again.
                checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return true;
            }
        });
    }

    /**
     * 屏蔽系统访问非SDK接口时的警告提示
     */
    private void disableHiddenApiWarning() {
        // The two reflective steps are independent: if a class, method or field is missing on a
        // given Android version, the exception is only printed and onCreate carries on.
        try {
            Class.forName("android.content.pm.PackageParser$Package").getDeclaredConstructor(String.class).setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver; the flag is
            // then set on the instance it returns.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Code 101 comes from onShowFileChooser. The selector is started with request code 188,
        // and its result reaches filePathCallback in onActivityResult.
        if (requestCode == 101) {
            //选择图片
            PictureSelector.create(this)
                    .a(PictureMimeType.b())
                    .c(true)
                    .b(1)
                    .c(3)
                    .a(1)
                    .d(false)
                    .a(true)
                    .b(true)
                    .d(500)
                    .e(188);
        } else if (requestCode == 100) {
            // The hit test is read again because the grant can arrive after a dialog; if the last
            // touch is no longer on an image, nothing is saved.
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // For the two image hit types, getExtra holds the image source string passed to
                // the saver.
                String contentStr = result.getExtra();
                //保存图片
                ImageSaver saver = new ImageSaver(this);
                saver.saveImage(contentStr);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Stays null unless a picked path maps to a MediaStore URI.
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    String path;
                    // Only the first selected item is used.
                    List<LocalMedia> localMedias = PictureSelector.obtainMultipleResult(data);
                    LocalMedia localMedia = localMedias.get(0);
                    // The path is taken from one of three values on the item, chosen by two
                    // boolean checks.
                    if (localMedia.i()) {
                        path = localMedia.c();
                    } else {
                        if (localMedia.f()) {
                            path = localMedia.d();
                        } else {
                            path = localMedia.b();
                        }
                    }
                    // An empty path, or no pending callback, returns at once, which also skips the
                    // request-code checks further down.
                    if (!TextUtils.isEmpty(path) && filePathCallback != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            results = new Uri[]{getFileUri(this, new File(path))};
                        } else {
                            results = new Uri[]{getFileUri(this, new File(path))};
                        }
                        Log.e("123", "onActivityResult: " + results.toString());
                        if (filePathCallback != null) {
                            // The callback is answered once and then cleared, so a later chooser
                            // call does not answer it a second time.
                            filePathCallback.onReceiveValue(results);
                            filePathCallback = null;
                        }
                    } else {
                        return;
                    }
                    break;

            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled picker still answers the page with null so its file input is released.
            if (requestCode == 188 && filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }

        // Code 103 returns scanned text in the "data" extra, which the handler shows.
        if (requestCode == 103 && resultCode == RESULT_OK) {
            //处理扫描结果（在界面上显示）
            ScanResultHandler scanHandler = new ScanResultHandler(this);
            String newQRCode = data.getStringExtra("data");
            scanHandler.handle(newQRCode);
        }
        // Code 104 only needs success; the scanner screen then opens without expecting a result.
        if (requestCode == 104 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, CaptureActivity.class));
        }
        if (requestCode == 105 && resultCode == RESULT_OK) {
            // Code 105 returns an image URL in the "data" extra, which the bridge downloads.
            String url = data.getStringExtra("data");
            jsBridge.downloadImage(url);
        }
        if (requestCode == 106 && resultCode == RESULT_OK) {
            // Code 106 only needs success; the bridge then sends the device id.
            jsBridge.sendDeviceId();
        }

    }


    public static Uri getFileUri(Context context, File file) {
        Uri imageUri = null;
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            imageUri = Uri.withAppendedPath(
                    Uri.parse("content://media/external/images/media"),
                    "" + id);
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            imageUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on every branch, including when no row matched.
        if (cursor != null) {
            cursor.close();
        }

        return imageUri;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After an external payment app returns, the WebView may show nothing, a blank page or a
        // payment gateway page. Any of these triggers a relaunch on homeUrl with no transition
        // animation, and finish drops this instance.
        String currentUrl = agentWeb.getWebCreator().getWebView().getUrl();
        Log.e("url", "onResume: " + currentUrl);
        if (TextUtils.isEmpty(currentUrl) || currentUrl.contains("about:blank") || currentUrl.contains("https://mapi.alipay.com/gateway.do?") || currentUrl.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")  || currentUrl.contains("weixin://wap/pay?")) {
            Intent goHome = new Intent(this, MainActivity.class);
            goHome.putExtra("url", homeUrl);
            startActivity(goHome);
            overridePendingTransition(0, 0);
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (appReceiver != null) {
            unregisterReceiver(appReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With history, a page on the chat host is left by loading lastPageUrl (homeUrl if empty)
        // rather than going back one step; any other page goes back one step.
        if (agentWeb.getWebCreator().getWebView().canGoBack()) {
            if (agentWeb.getWebCreator().getWebView().getUrl().contains("http://p.qiao.baidu.com")) {
                String url = TextUtils.isEmpty(lastPageUrl) ? homeUrl : lastPageUrl;
                agentWeb.getWebCreator().getWebView().loadUrl(url);
            } else {
                agentWeb.getWebCreator().getWebView().goBack();
            }
        } else {
            // Without history, the first press shows a hint and stores its time, and a second
            // press within 2000 ms exits. Example: presses at t=0 and t=1500 exit; presses at t=0
            // and t=2500 only show the hint again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastHelper.showToast(getApplicationContext(), "再按一次退出");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    //广播接收者
    private BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("handleDecode_scan".equals(intent.getAction())) {
                if (agentWeb != null) {
                    Log.e("====", intent.getExtras().getString("result"));
                    String scanStr = intent.getExtras().getString("result");
                    // The scanned text arrives in the "result" extra and is passed to the page
                    // function qr_text.
                    agentWeb.getJsAccessEntrace().quickCallJs("qr_text", scanStr);
                }

            } else if ("action_pay".equals(intent.getAction())) {
                if (agentWeb != null) {
                    // Only SUCCESS, FAIL and CANCEL are forwarded to payCallback; any other
                    // status, or none, is ignored.
                    if ("SUCCESS".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "SUCCESS");
                    } else if ("FAIL".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "FAIL");
                    } else if ("CANCEL".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "CANCEL");
                    }
                }
            } else if ("action_share".equals(intent.getAction())) {
                if (agentWeb != null) {
                    // Sends the share data the bridge holds, as JSON, and only when the page has
                    // set it.
                    if (jsBridge.getShareBean() != null)
                        agentWeb.getJsAccessEntrace().quickCallJs("shareBySDK", jsBridge.getShareBean().toJson());
                }
            } else if ("JPUSH_REGISTER".equals(intent.getAction())) {
                registrationId = intent.getStringExtra("registrationId");
                Log.e("registrationId--->", registrationId + " >>>onReceive: " + registrationId);
                //id传用户id，tagAlias是用户id也要传用户id
                if (!TextUtils.isEmpty(userId)) {
                    // setAlias takes the parsed user id as the sequence number and the raw id
                    // string as the alias.
                    JPushInterface.setAlias(MainActivity.this, NumberUtils.parseIntSafely(userId), userId);
                }
            } else if ("LOGINED".equals(intent.getAction())) {
                userId = intent.getStringExtra("id");
                Log.e("id--->", registrationId + " == onReceive: " + userId);
                //id传用户id，tagAlias是用户id也要传用户id
                if (!TextUtils.isEmpty(registrationId)) {
                    // Same call as in the JPUSH_REGISTER branch, reached when login arrives after
                    // registration.
                    JPushInterface.setAlias(MainActivity.this, NumberUtils.parseIntSafely(userId), userId);
                }
            }
        }

    };

    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A plain-text data URL is replaced by the home page.
            if (url.contains("data:text/plain")) {
                url = homeUrl;
            }
            Log.e("url", "shouldOverrideUrlLoading: " + url);
            // Tracks http(s) navigations outside the chat host so that back can return to them.
            if (!url.contains("http://p.qiao.baidu.com")) {
                if (url.startsWith("http") || url.contains("https")) {
                    lastPageUrl = url;
                }
            }

            // A WeChat pay app link becomes an empty URL and ends up in the final loadUrl.
            if(url.contains("weixin://wap/pay?")){
                url = "";
            }

            Log.e("shouldO", "shouldOverrideUrlLoading: "+url);
            /**
             * 支付宝支付时加载的链接
             */
            if (awaitingAlipayReturn && url.contains("alipays://platformapi")) { //支付宝支付回调
                awaitingAlipayReturn = false;
                Intent i = new Intent(MainActivity.this, MainActivity.class);
                i.putExtra("url", homeUrl);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            } else if (url.contains("alipays://platformapi")) {
                awaitingAlipayReturn = true;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")) { //微信支付
                // The WeChat Pay page is loaded with homeUrl as its Referer header.
                Map<String, String> data = new HashMap<>();
                data.put("Referer", homeUrl);
                view.loadUrl(url, data);
                Log.e("微信支付的", "微信支付的: " + url);

            } else if (url.startsWith("tel:")) { //电话链接，打开拨号界面
                // tel: links open the dialer instead of loading in the WebView.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            // Always true: every URL is handled here, either by an intent or by an explicit load.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // While the splash is still set, a finished page schedules its removal 2000 ms later,
            // and the view reference is then cleared.
            if (splashView != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.removeView(splashView);
                        splashView = null;
                    }
                }, 2000);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // On any certificate error the load is cancelled, and on API 21 and above mixed
            // content is blocked for later loads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            //证书校验失败时不继续加载
            handler.cancel();
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // JS alerts appear in a native dialog; result.confirm on OK lets the waiting page
            // script continue.
            new AlertDialog.Builder(MainActivity.this).setTitle("  ").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.confirm();
                }
            }).create().show();

            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A still-pending earlier callback is answered with null before the new one replaces
            // it.
            if (MainActivity.this.filePathCallback != null) {
                MainActivity.this.filePathCallback.onReceiveValue(null);
                MainActivity.this.filePathCallback = null;
            }
            MainActivity.this.filePathCallback = filePathCallback;
            // The picker continues in onPermissionGranted with code 101; returning true tells the
            // WebView that the chooser request is taken.
            checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
            return true;
        }
    };

    /**
     * Time of the last back press that showed the hint; it is 0 until then, so the first press
     * always shows the hint.
     */
    private long lastBackPressTime = 0;
}
