/*
 * Shows a modal consent dialog that renders a bundled privacy HTML page and reports the user's
 * choice. The constructor builds the dialog from its layout, then calls initData, which loads the
 * page into the WebView, hooks link taps and both buttons, and shows the dialog. Link taps open
 * LauncherActivity with WebViewFragment's class name and a Bundle naming the title and local page
 * to display. Pressing either button dismisses the dialog and passes 0 or 1 to the caller's
 * listener.
 */
package com.cn.zenvalio.boneapp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.activity.LauncherActivity;
import com.cn.zenvalio.boneapp.fragment.WebViewFragment;

public class PrivacyDialog {
    private Context mContext;
    private Dialog mDialog;
    private View parentPanel;
    private DialogInterface.OnClickListener callbackListener;

    public PrivacyDialog(Context context, DialogInterface.OnClickListener callback) {
        mContext = context;
        mDialog = new Dialog(context, R.style.IgDialog);
        // Back presses and outside taps are ignored, so only the two buttons can close the dialog.
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.privacy_dialog);
        // This lookup must follow setContentView; before that the dialog has no views and initData
        // would get null.
        parentPanel = mDialog.findViewById(R.id.parentPanel);
        callbackListener = callback;
        // initData ends by showing the dialog, so creating a PrivacyDialog also puts it on screen.
        initData();
    }

    public void initData() {
        WebView webView = parentPanel.findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/html/privacy.html");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // the default implementation cancels the load
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // With an empty body, failed loads are not reported anywhere; the WebView keeps
            // whatever it rendered.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The target page is chosen with a plain substring test on the whole URL: a link
                // such as one ending in "?type=1" opens the privacy agreement, and any URL without
                // the character 1 opens the user agreement.
                Intent intent = new Intent(view.getContext(), LauncherActivity.class);
                intent.putExtra("class", WebViewFragment.class.getName());
                Bundle bundle = new Bundle();
                if (url.contains("1")) {
                    bundle.putString("title", "隐私协议");
                    bundle.putString("url", "file:///android_asset/privacy.html");
                } else {
                    bundle.putString("title", "用户协议");
                    bundle.putString("url", "file:///android_asset/protocol.html");
                }
                intent.putExtra("data", bundle);
                mContext.startActivity(intent);
                // Returning true stops the WebView from navigating itself, so the dialog's page
                // stays put while the new activity opens.
                return true;
            }
        });
        parentPanel.findViewById(R.id.button1).setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, and the DialogInterface argument
            // is null, so listeners must rely on the 0/1 code alone.
            mDialog.dismiss();
            callbackListener.onClick(null, 0);
        });
        parentPanel.findViewById(R.id.button2).setOnClickListener(v -> {
            mDialog.dismiss();
            callbackListener.onClick(null, 1);
        });
        mDialog.show();
    }
}
