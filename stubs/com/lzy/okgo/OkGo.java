// Stand-in for OkGo (not served by any registry): OkGo.get(url).execute(callback) downloads with okhttp 3 and
// answers the callback on the main thread.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.FileCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static class GetRequest {
        private final String url;

        GetRequest(String url) {
            this.url = url;
        }

        /**
         * Only onSuccess or onError is ever called here, while OkGo also calls the callback's
         * onBefore, onAfter and download-progress hooks around a request.
         */
        public void execute(final FileCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, null, e);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        final File file = callback.saveFile(response);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(file, call, response);
                            }
                        });
                    } catch (final Exception e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(call, response, e);
                            }
                        });
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
