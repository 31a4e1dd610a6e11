/*
 * Shows web content in a WebView. A non-empty "url" argument is loaded as a page. Otherwise the
 * "content" argument is rendered as HTML. Both the top bar's back button and the system back step
 * through the WebView's history first and leave the fragment only when there is none. The WebView
 * is destroyed along with the fragment.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cn.zenvalio.boneapp.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class WebViewFragment extends BaseFragment {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.webview_layout,null);
        QMUITopBarLayout topbar = view.findViewById(R.id.topbar);
        topbar.addLeftBackImageButton().setOnClickListener(view1 -> {
            // webView is assigned further down, which is fine because this runs only when the
            // button is clicked, after onCreateView has returned.
            if(webView.canGoBack()){
                webView.goBack();
            }else {
                popBackStack();
            }
        });
        topbar.setTitle(getArguments().getString("title"));
        webView = view.findViewById(R.id.webview);
        WebSettings webSetting = webView.getSettings();
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setUseWideViewPort(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadsImagesAutomatically(true); //加载图片
        webSetting.setAllowFileAccess(true); //允许文件访问
        webSetting.setDatabaseEnabled(true);
        webSetting.setAllowContentAccess(true); //是否允许在WebView中访问内容URL（Content Url）
        webSetting.setSupportMultipleWindows(false);
        // Content is always fetched from the network and never read from the cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); //兼容https和http
        }
        if(!TextUtils.isEmpty(getArguments().getString("url"))){
            webView.loadUrl(getArguments().getString("url"));
        }else {

            // Used only for inline HTML. Scale 1 sets the starting zoom for that content.
            webView.setInitialScale(1);
            // With a null base URL, relative links in the content have nothing to resolve against.
            webView.loadDataWithBaseURL(null, getArguments().getString("content"),"text/html;charset=UTF-8","UTF-8",null);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after destroy keeps a second call from touching the destroyed WebView.
        if(webView != null){
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onBackPressed() {
        // System back follows the same rule as the top bar's back button: web history first, then
        // the fragment's own back handling.
        if(webView.canGoBack()){
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }
}
