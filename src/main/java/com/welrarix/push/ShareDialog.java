/*
 * Shows a share chooser built from dialog_share, whose two views report a choice: share_friends
 * gives 0 and share_moments gives 1. The constructor is private, so the dialog can only be built
 * through ShareDialogBuilder, which may leave the listener unset.
 */
package com.welrarix.push;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 分享方式选择：0 微信好友，1 朋友圈
 */
public class ShareDialog extends Dialog {

    public interface ShareDialogListener {
        void onSelected(int type);
    }

    private ShareDialog(Context context, final ShareDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_share);
        bind(R.id.share_friends, 0, listener);
        bind(R.id.share_moments, 1, listener);
    }

    /**
     * Each tap dismisses the dialog first and only then reports the choice, so the listener runs
     * with the dialog already closing.
     */
    private void bind(int viewId, final int type, final ShareDialogListener listener) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Without a listener, a tap only closes the dialog.
                if (listener != null) {
                    listener.onSelected(type);
                }
            }
        });
    }

    public static class ShareDialogBuilder {
        private Context context;
        private ShareDialogListener listener;

        public ShareDialogBuilder(Context context) {
            this.context = context;
        }

        public ShareDialogBuilder setListener(ShareDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public ShareDialog build() {
            return new ShareDialog(context, listener);
        }
    }
}
