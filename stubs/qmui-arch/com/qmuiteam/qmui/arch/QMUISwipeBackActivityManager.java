// Stand-in for com.qmuiteam:arch's QMUISwipeBackActivityManager, which no registry serves: the
// app only initialises it, and the stand-in has no swipe-back to manage.
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class QMUISwipeBackActivityManager {
    public static void init(Application application) {
    }
}
