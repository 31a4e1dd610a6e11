/*
 * Abstract QMUI fragment base that gives subclasses a short-lived info tip, keyboard hiding and an
 * empty-state view.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public abstract class BaseFragment extends QMUIFragment {
    protected QMUIEmptyView emptyView;

    protected void showToast(View parent, String text) {
        if (null == getActivity()) { // 这里做判空处理，因为用到 showToast 时可能 getActivity 为空
            return;
        }
        // The tip is shown at once and dismissed 1000 ms later through the parent view's message
        // queue.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO)
                .setTipWord(text)
                .create();
        tipDialog.show();
        parent.postDelayed(() -> {
            // Checked again because the fragment may lose its activity during the delay; errors
            // from dismissing are ignored.
            if (null == getActivity()) { // 这里做判空处理，因为用到 showToast 时可能 getActivity 为空
                return;
            }
            try {
                tipDialog.dismiss();
            } catch (Exception ignored) {

            }
        }, 1000);
    }

    protected void showToast(View view, int stringId) {
        if (null == getActivity()) { // 这里做判空处理，因为用到 showToast 时可能 getActivity 为空
            return;
        }
        // Looks up the string resource, then uses the text version of showToast.
        showToast(view, getResources().getString(stringId));
    }

    protected void hideSoftInput(View... views) {
        // Uses the activity to reach the input method service, then hides the keyboard for each
        // view's window. Passing no views does nothing.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View view : views) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void addEmpty(ViewGroup viewGroup) {
        // Each call creates a new view that fills the parent and replaces the one stored in
        // emptyView.
        emptyView = new QMUIEmptyView(getContext());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.addView(emptyView);
    }
}
