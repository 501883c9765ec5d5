/*
 * Shares a web page to WeChat. shareToWeChat shows a ShareDialog, and once a target is picked a
 * background thread builds the message, downloads the thumbnail image, shrinks it, JPEG-compresses
 * it and sends the request through the WeChat SDK. downloadBytes and readStream fetch the bytes,
 * decodeSampledBitmap decodes them at reduced size using getDecodeOptions and computeSampleSize,
 * and compressToLimit fits the result under a byte limit. A missing or undecodable image falls
 * back to the app_logo mipmap.
 */
package com.welrarix.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WeChatShare {
    private Context context;
    private ShareBean shareBean;

    public WeChatShare(Context context) {
        this.context = context;
    }

    public void shareToWeChat(final ShareBean shareBean) {

        this.shareBean = shareBean;

        new ShareDialog.ShareDialogBuilder(context).setListener(new ShareDialog.ShareDialogListener() {
            @Override
            public void onSelected(final int type) {

                // The download and compression run off the main thread; only the not-installed
                // message is posted back to the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WXWebpageObject webpageObj = new WXWebpageObject();
                        webpageObj.webpageUrl = shareBean.getLink();

                        WXMediaMessage msg = new WXMediaMessage(webpageObj);
                        msg.title = shareBean.getTitle();
                        msg.description = shareBean.getContent();
                        byte[] bytes = downloadBytes(shareBean.getImage());
                        Bitmap bitmap = decodeSampledBitmap(bytes, 200, 200);
                        // Thumbnail data is capped at 32,000 bytes, but compressToLimit returns
                        // its last attempt even if that is still larger.
                        msg.thumbData = compressToLimit(bitmap, 32 * 1000);//压缩到32k以下;
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = makeTransaction("webpage");
                        req.message = msg;
                        // Type 0 from the dialog selects a chat share; every other value goes to
                        // the timeline.
                        if (type == 0) {
                            req.scene = SendMessageToWX.Req.WXSceneSession;  //分享到朋友
                        } else {
                            req.scene = SendMessageToWX.Req.WXSceneTimeline; //分享到朋友圈
                        }
                        IWXAPI api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID_PLACEHOLDER");
                        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");

                        boolean isInstallWX = api.isWXAppInstalled();
                        if (!isInstallWX) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(context, "您未安装微信");
                                }
                            });
                        } else
                            api.sendReq(req);             //发送微信分享请求
                    }
                }).start();

            }
        }).build().show();
    }

    public Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {
        // No bytes, as when the download failed, means the app logo is used instead.
        if (bytes == null) {
            return BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_logo);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only width and height into options, so the sample size can be
            // chosen before any pixels are decoded.
            options.inJustDecodeBounds = true;  //先解析图片边界而不加载
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            BitmapFactory.Options decodeOptions = getDecodeOptions(options, reqWidth, reqHeight);

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            // BitmapFactory returns null for undecodable data, so the logo is returned in that
            // case too.
            return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_logo);
        }
    }

    private BitmapFactory.Options getDecodeOptions(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reuses the bounds-pass options object and turns off bounds-only mode so the next decode
        // loads pixels.
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return options;
    }

    /*
     * 取不超过缩放比例的最大2的幂作为采样率
     */
    private int computeSampleSize(int width, int height, int maxWidth, int maxHeight) {
        // Takes the smaller of the two ratios, so for a larger image neither side ends up below
        // the requested size. Example: 1000x800 for 200x200 gives min(5, 4) = 4, the loop doubles
        // 1 to 2 to 4 and stops, and the image decodes at 250x200. An image smaller than the
        // target gives a ratio under 2 and a sample size of 1.
        double ratio = Math.min((double) width / maxWidth, (double) height / maxHeight);

        float m = 1;
        while (m * 2 <= ratio) {
            m *= 2;
        }
        return (int) m;
    }

    public byte[] compressToLimit(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 50;

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // Quality starts at 50, and each pass recompresses and then lowers it by 2. The loop stops
        // once the output fits or quality reaches 0, so the lowest quality tried is 2.
        while (baos.toByteArray().length > maxSize && quality > 0) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 2;
        }
        return baos.toByteArray();
    }

    private String makeTransaction(String type) {
        // Appends the current millisecond time to the type, so requests made in different
        // milliseconds get different transaction strings.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public byte[] downloadBytes(String path) {
        URL url = null;
        InputStream is = null;
        try {
            url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Any response other than 200 leaves the stream null, which readStream turns into a
            // null result.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return readStream(is);
    }

    /**
     * 读取输入流中的全部字节
     *
     * @param sis 输入流
     * @return 读取到的字节，如果sis为null或读取出错，则返回null
     */
    public byte[] readStream(InputStream sis) {
        byte[] imagedata = null;
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            int b;
            // Reads one byte at a time until the end of the stream; a null stream throws here, is
            // caught, and null is returned.
            while ((b = sis.read()) != -1) {
                outStream.write(b);
            }

            imagedata = outStream.toByteArray();
            outStream.close();
            sis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagedata;
    }
}
