/*
 * Entry activity whose behaviour depends on the launching intent. With a "class" extra, it loads
 * that class by name, creates it only if it is one of two fragment classes, passes it the "data"
 * bundle and pushes it onto the back stack. Without the extra, it fades in the splash icon and
 * then either moves on at once if the "privacy" preference is set, or builds a privacy dialog
 * whose answer decides whether to store the flag and move on or to finish. It registers with the
 * default EventBus in onCreate and unregisters in onDestroy.
 */
package com.cn.zenvalio.boneapp.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.fragment.DetailFragment;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.fragment.WebViewFragment;
import com.cn.zenvalio.boneapp.model.EventModel;
import com.cn.zenvalio.boneapp.widgets.PrivacyDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LauncherActivity extends QMUIFragmentActivity {
    boolean exitFlag;
    private Runnable jump;

    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate, so the bus drops its reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * With a non-empty "class" extra, this hosts that fragment using the "data" bundle as its
     * arguments; as this activity is exported, only the pages opened this way (WebViewFragment,
     * DetailFragment) are hosted. Otherwise it shows the splash and privacy flow.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // TextUtils.isEmpty treats a missing extra (null) as empty, so an intent without "class"
        // takes the splash branch.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("class"))) {
            QMUIFragment fragment = null;
            try {
                // An unknown name makes this throw ClassNotFoundException, which is caught below
                // and leaves fragment null.
                Class<?> fragmentClass = Class.forName(getIntent().getStringExtra("class"));
                // only instantiate the pages that are opened through this activity
                if (fragmentClass == WebViewFragment.class || fragmentClass == DetailFragment.class) {
                    // newInstance needs an accessible no-argument constructor; if it fails, the
                    // catch below handles it the same way as a bad name.
                    fragment = (QMUIFragment) fragmentClass.newInstance();
                    fragment.setArguments(getIntent().getBundleExtra("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When loading fails or the class is not one of the two allowed, no fragment is added
            // and no layout is set.
            if (fragment != null) {
                // The fragment goes into QMUI's content container, and its simple class name
                // serves as both the tag and the back-stack entry name.
                getSupportFragmentManager().beginTransaction().add(getContextViewId(), fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
            }
        } else {
            // The "privacy" flag stored here stops the dialog from appearing on later launches.
            final SharedPreferences preferences = getSharedPreferences("trauson_sp", Context.MODE_PRIVATE);
            setContentView(R.layout.init);
            ImageView view = findViewById(R.id.icon);
            // Alpha starts at 0 so the icon is hidden until the animator raises it.
            view.setImageAlpha(0);
            LinearInterpolator lin = new LinearInterpolator();
            // The linear animation from 0 to 255 over 2500 ms raises alpha by about 102 per
            // second.
            ObjectAnimator oa = ObjectAnimator.ofInt(view, "imageAlpha", 0, 255);
            oa.setInterpolator(lin);
            oa.setDuration(2500);
            oa.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    // The default of false makes a first launch, or one after app data is cleared,
                    // go to the dialog path.
                    if (preferences.getBoolean("privacy", false)) {
                        LauncherActivity.this.startActivity(new Intent(LauncherActivity.this, HomeFragment.class));
                        LauncherActivity.this.finish();
                        return;
                    }
                    new PrivacyDialog(LauncherActivity.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A button value of 0 counts as declining and closes the app. Any
                            // other value counts as accepting.
                            if (which == 0) {
                                LauncherActivity.this.finish();
                                return;
                            }
                            // commit() writes synchronously, so the flag is saved before this
                            // activity finishes.
                            preferences.edit().putBoolean("privacy", true).commit();
                            LauncherActivity.this.startActivity(new Intent(LauncherActivity.this, HomeFragment.class));
                            LauncherActivity.this.finish();
                        }
                    });
                }

                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }
            });
            oa.start();
        }
    }

    /**
     * Runs on the main thread for each posted EventModel. The body is empty, so these events have
     * no effect here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(EventModel eventModel) {
    }
}
