/*
 * Exposes methods to the page in an AgentWeb WebView through @JavascriptInterface and answers the
 * page by calling its JavaScript functions with quickCallJs. Work that touches the UI or starts
 * activities is posted to a main-looper Handler, since bridge methods are invoked on a WebView
 * background thread. Actions that need permissions start PermissionActivity for a result from the
 * context cast to MainActivity, each with its own request code and a PERMISSIONS extra, so the
 * bridge must be built with that activity. sendDeviceId and downloadImage are plain public methods
 * that the page cannot call. Payments go through the WeChat and Alipay SDKs, and login and payment
 * outcomes go out as broadcasts.
 */
package com.welrarix.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.just.agentweb.AgentWeb;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js和android 交互
 */
public class WebJsBridge {

    private Context context;
    private AgentWeb agentWeb;
    /**
     * Main-looper handler that moves bridge calls onto the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last bean built by sharingForAndroidBySDK and the value getShareBean hands to the page; it
     * is null until that method has parsed its JSON.
     */
    private ShareBean shareBean;
    /**
     * Connection used by scanMediaFile; it is replaced on every scan and read back by that scan's
     * own client callbacks.
     */
    private MediaScannerConnection mediaScanner;

    public WebJsBridge(AgentWeb agentWeb, Context context) {
        this.agentWeb = agentWeb;
        this.context = context;
    }

    /**
     * 用户登录成功
     */
    @JavascriptInterface
    public void callAndroidLogined(String data) {
        Log.e("--->", "callAndroidLogined: " + data);

        // Broadcasts the action LOGINED, carrying the page's data string in the extra id.
        Intent intent = new Intent();
        intent.setAction("LOGINED");
        intent.putExtra("id", data);
        context.sendBroadcast(intent);
    }

    /**
     * 用户退出登录
     */
    @JavascriptInterface
    public void callAndroidLogouted(String data) {
        Log.e("--->", "callAndroidLogouted: " + data);
        // Empty or non-numeric data becomes 0 before it is passed to deleteAlias; push is then
        // stopped for this app.
        int id = NumberUtils.parseIntSafely(data);
        JPushInterface.deleteAlias(context, id);
        JPushInterface.stopPush(context);
    }

    @JavascriptInterface
    public void callAndroidImie() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                // Request code 106 with the phone-state permission; the cast throws if the context
                // is not a MainActivity.
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.READ_PHONE_STATE});
                ((MainActivity) context).startActivityForResult(intent, 106);
            }
        });
    }

    /*
     * 获取设备标识，取不到时使用android_id
     */
    @SuppressLint("MissingPermission")
    public void sendDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty device id falls back to the ANDROID_ID setting string, and either value
        // is sent to the page's getDeviceId function.
        String deviceId = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        }

        Log.e("getImie", "getImie: " + deviceId);
        agentWeb.getJsAccessEntrace().quickCallJs("getDeviceId", deviceId);
    }

    @JavascriptInterface
    public void callAndroidDownloadImg(final String url) {
        Log.e("==", "callAndroidDownloadImg: " + url);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                // Request code 105 with the storage permission, carrying the image URL in the data
                // extra.
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", url);
                ((MainActivity) context).startActivityForResult(intent, 105);
            }
        });
    }

    /*
     * 下载图片
     */
    public void downloadImage(String url) {

        // The name keeps the last slash: for .../pics/a.png it is /a.png.
        int index = url.lastIndexOf("/");
        String fileName = url.substring(index);
        // The folder is external storage plus the package name with dots turned into hyphens, then
        // an imgs subfolder, so a.b.c gives a-b-c/imgs.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName().replaceAll("\\.", "-") + "/imgs");
        if (!file.exists()) {
            file.mkdirs();
        }

        OkGo.get(url)
                .execute(new FileCallback(file.getAbsolutePath(), fileName) {

                    @Override
                    public void onSuccess(File file, Call call, Response response) {
                        // On success the file is handed to the media scanner and ToastHelper
                        // reports the save; errors get only the base class handling.
                        handleDownloaded(file, call, response);
                    }

                    public void handleDownloaded(File file, Call call, Response response) {
                        scanMediaFile(file.getAbsolutePath());
                        ToastHelper.showToast(context, "保存成功");
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });

    }

    /*
     * 刷新媒体库，保证在图库中可以看到
     */
    private void scanMediaFile(final String path) {
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // The field is assigned before connect, so it is already set when this callback
                // fires.
                mediaScanner.scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                mediaScanner.disconnect();
            }
        };
        mediaScanner = new MediaScannerConnection(context, client);
        mediaScanner.connect();
    }

    /*
     * 获取缓存大小
     */
    @JavascriptInterface
    public void callAndroidCacheSize() {
        File cacheDir = context.getCacheDir();
        // Sizes are measured on the bridge thread; only the reply to getCacheSizeCallBack is
        // posted to the main thread.
        long originSize = getDirSize(cacheDir);

        //webviewcache
        File webViewCacheDir = new File("/data/data/" + context.getPackageName() + "/app_webview/");
        // Adds the WebView data folder, located under the app's /data/data path by package name.
        originSize += getDirSize(webViewCacheDir);

        final String formatSize = formatSize(originSize);
        handler.post(new Runnable() {
            @Override
            public void run() {
                agentWeb.getJsAccessEntrace().quickCallJs("getCacheSizeCallBack", formatSize);
            }
        });
    }

    /*
     * 获取文件夹大小
     */
    private long getDirSize(File file) {
        long originSize = 0;

        // listFiles returns null for a missing path or a non-directory, which contributes 0.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Subfolders are summed recursively, so the total counts files at any depth.
                    originSize = originSize + getDirSize(files[i]);
                } else {
                    originSize = originSize + files[i].length();
                }
            }
        }

        return originSize;
    }

    /*
     * 格式化
     */
    private String formatSize(long size) {
        String sizeStr = "";
        // Picks the largest unit whose value is at least 1 and rounds half up to two places: 500
        // gives 500B, 1536 gives 1.50KB, 5242880 gives 5.00MB.
        double kiloByte = size / 1024d;
        if (kiloByte < 1) {
            sizeStr = size + "B";
        } else {
            double megaByte = kiloByte / 1024;
            if (megaByte < 1) {
                // Going through Double.toString keeps the decimal as printed instead of the
                // double's exact binary expansion.
                BigDecimal result = new BigDecimal(Double.toString(kiloByte));
                sizeStr = result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                double gigaByte = megaByte / 1024;
                if (gigaByte < 1) {
                    BigDecimal result = new BigDecimal(Double.toString(megaByte));
                    sizeStr = result.setScale(2, BigDecimal.ROUND_HALF_UP)
                            .toPlainString() + "MB";
                } else {
                    double teraBytes = gigaByte / 1024;
                    if (teraBytes < 1) {
                        BigDecimal result = new BigDecimal(Double.toString(gigaByte));
                        sizeStr = result.setScale(2, BigDecimal.ROUND_HALF_UP)
                                .toPlainString() + "GB";
                    } else {
                        BigDecimal result = new BigDecimal(teraBytes);
                        sizeStr = result.setScale(2, BigDecimal.ROUND_HALF_UP)
                                .toPlainString() + "TB";
                    }
                }
            }
        }

        return sizeStr;
    }

    /*
     * 清除缓存
     */
    @JavascriptInterface
    public void callAndroidCleanCache() {
        File cacheDir = context.getCacheDir();
        // Both cache trees lose their files, but the folders stay, since deleteDir removes only
        // files.
        deleteDir(cacheDir);

        File webViewCacheDir = new File("/data/data/" + context.getPackageName() + "/app_webview/");
        deleteDir(webViewCacheDir);

    }

    /*
     * 删除文件夹内的文件
     */
    private void deleteDir(File dir) {
        // Recurses into subfolders and deletes each file it finds, leaving every folder in place.
        if (dir == null)
            return;

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory())
                    deleteDir(file); // 递归清理子目录
            }
        }
    }

    /**
     * 分享
     */
    @JavascriptInterface
    public void sharingForAndroid(final String data) {
        Log.e("data====", data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                // Request code 103 with the storage permission, passing the raw share data in the
                // data extra.
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 103);

            }
        });
    }

    /*
     * 打开二维码扫描
     */
    @JavascriptInterface
    public void call_qr_andriod() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                // Request code 104 asks for both storage and camera permission.
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                ((MainActivity) context).startActivityForResult(intent, 104);
            }
        });
    }

    /*
     * 获取剪切板内容
     */
    @JavascriptInterface
    public void call_clipboard_andriod() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each missing piece (no service, no clip, no items, empty text) ends the call
                // quietly, with no reply to the page.
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null)
                    return;
                if (!cm.hasPrimaryClip()) // 判断剪切板内容是否为空
                    return;
                ClipData clipData = cm.getPrimaryClip();
                if (clipData == null)
                    return;
                if (clipData.getItemCount() <= 0)
                    return;

                // 获取第一条数据
                ClipData.Item item = clipData.getItemAt(0);
                // Only text is read; an item holding just a URI or intent has null text and ends
                // the call. Otherwise the text goes to call_clipboard_back.
                CharSequence text = item.getText();
                if (TextUtils.isEmpty(text))
                    return;

                agentWeb.getJsAccessEntrace().quickCallJs("call_clipboard_back", text.toString());
            }
        });

    }

    /*
     * 微信支付
     */
    @JavascriptInterface
    public void call_wx_andriod(final String result) {
        Log.e("===result==", Thread.currentThread().getName() + " :    " + result);
        // Posted so that the payment SDK calls run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                wechatPay(result);
            }
        });
    }

    private void wechatPay(String result) {
        PayReq request = new PayReq(); //封装微信支付必须的请求参数
        try {
            // Expected keys are appid, partnerid, prepayid, package, noncestr, timestamp and sign;
            // optString gives an empty string for a missing key.
            JSONObject json = new JSONObject(result);

            request.appId = json.optString("appid");
            request.partnerId = json.optString("partnerid");
            request.prepayId = json.optString("prepayid");
            request.packageValue = json.optString("package");
            request.nonceStr = json.optString("noncestr");
            request.timeStamp = json.optString("timestamp");
            Log.e(">>>", "wechatPay: " + json.optString("timestamp"));
            request.sign = json.optString("sign");
        } catch (JSONException e) {
            // If result is not valid JSON, the error is only logged and the request keeps its
            // unset fields.
            e.printStackTrace();
        }
        // The app id comes from the payment JSON itself, so the API is created and registered anew
        // for each payment.
        IWXAPI api = WXAPIFactory.createWXAPI(context, request.appId); //初始化IWXAPI接口
        api.registerApp(request.appId);      //将应用的appId注册到微信
        boolean isInstallWX = api.isWXAppInstalled();
        // If WeChat is not installed, ToastHelper shows a message and no request is sent.
        if (!isInstallWX) {
            ToastHelper.showToast(context, "您未安装微信");
        } else {
            Log.e(" ============== ", "wechatPay: " + request.toString());
            api.sendReq(request);             //发送微信支付请求
        }
    }

    /*
     * 支付宝支付
     */
    @JavascriptInterface
    public void call_ali_andriod(final String payInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 调起支付宝支付，并按resultStatus广播支付结果
                Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
                    @Override
                    public void subscribe(ObservableEmitter<Map<String, String>> observableEmitter) throws Exception {
                        PayTask alipay = new PayTask((Activity) context);
                        // payV2 blocks while the payment runs, so it is subscribed on the io
                        // scheduler and its result map is observed on the main thread.
                        Map<String, String> result = alipay.payV2(payInfo, true);
                        observableEmitter.onNext(result);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> map) throws Exception {
                        Log.e("accept = ", "accept: " + map);
                        // resultStatus 9000 maps to SUCCESS, 6001 maps to CANCEL, and any other
                        // value or a missing key maps to FAIL; each is sent as an action_pay
                        // broadcast with a status extra.
                        if (map.containsKey("resultStatus") && map.get("resultStatus").equals("9000")) {
                            Intent intent = new Intent("action_pay");
                            intent.putExtra("status", "SUCCESS");
                            context.sendBroadcast(intent);
                        } else if (map.containsKey("resultStatus") && map.get("resultStatus").equals("6001")) {
                            Intent intent = new Intent("action_pay");
                            intent.putExtra("status", "CANCEL");
                            context.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("action_pay");
                            intent.putExtra("status", "FAIL");
                            context.sendBroadcast(intent);
                        }
                    }
                });

            }
        });
    }

    @JavascriptInterface
    public ShareBean getShareBean() {
        return shareBean;
    }

    /*
     * 微信分享
     */
    @JavascriptInterface
    public void sharingForAndroidBySDK(final String result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("===", result);
                try {
                    JSONObject jo = new JSONObject(result);
                    // The bean is replaced only after the JSON parses, so bad JSON is logged and
                    // the previous bean stays. Missing keys become empty strings.
                    shareBean = new ShareBean();
                    shareBean.setTitle(jo.optString("title"));
                    shareBean.setLink(jo.optString("link"));
                    shareBean.setContent(jo.optString("content"));
                    shareBean.setImage(jo.optString("image"));
                    shareBean.setUid(jo.optString("uid"));
                    // WeChatShare then shows the target dialog and sends the share from a
                    // background thread.
                    new WeChatShare(context).shareToWeChat(shareBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
