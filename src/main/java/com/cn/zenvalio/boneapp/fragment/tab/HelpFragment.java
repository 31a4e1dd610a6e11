/*
 * Inflates the help layout into itself as a static tab view, with no listeners or state of its
 * own.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import android.content.Context;
import android.view.LayoutInflater;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout;

public class HelpFragment extends QMUIWindowInsetLayout {

    public HomeFragment fragment;

    public HelpFragment(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.help, this);
    }
}
