// Stand-in for com.qmuiteam:arch's QMUIFragmentActivity, which no registry serves: only the
// members that the app calls, written from its callers.
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Shows a container of its own for fragments, which a layout set by the subclass replaces, and
 * hands system Back to the QMUIFragment in it.
 */
public class QMUIFragmentActivity extends AppCompatActivity {
    private final int contextViewId = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(contextViewId);
        setContentView(container);
    }

    public int getContextViewId() {
        return contextViewId;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(contextViewId);
        if (fragment instanceof QMUIFragment) {
            ((QMUIFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
