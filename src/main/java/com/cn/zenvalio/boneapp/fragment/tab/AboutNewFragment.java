/*
 * Shows the about_new layout and, when it has buttons, opens either the user service agreement or
 * the privacy agreement. Each one starts LauncherActivity with the WebViewFragment class name
 * under "class" and a "data" bundle that holds the page title and a bundled asset URL.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.activity.LauncherActivity;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.fragment.WebViewFragment;
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout;

public class AboutNewFragment extends QMUIWindowInsetLayout {

    public HomeFragment fragment;

    public AboutNewFragment(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.about_new, this);

        // A layout without button1 gets no listeners. Only button1 is checked, so any layout that
        // has it must also have button2.
        if (findViewById(R.id.button1)==null){
            return;
        }
        findViewById(R.id.button1).setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), LauncherActivity.class);
            intent.putExtra("class", WebViewFragment.class.getName());
            Bundle b = new Bundle();
            b.putString("title", "用户服务协议");
            b.putString("url", "file:///android_asset/protocol.html");
            intent.putExtra("data", b);
            getContext().startActivity(intent);
        });
        // Uses the same intent shape as button1, with the privacy title and privacy asset.
        findViewById(R.id.button2).setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), LauncherActivity.class);
            intent.putExtra("class", WebViewFragment.class.getName());
            Bundle b = new Bundle();
            b.putString("title", "隐私协议");
            b.putString("url", "file:///android_asset/privacy.html");
            intent.putExtra("data", b);
            getContext().startActivity(intent);
        });
    }
}
