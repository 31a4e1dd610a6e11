// Stand-in for com.qmuiteam:arch's QMUIFragment, which no registry serves: only the members that
// the app calls, written from its callers.
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment whose view comes from onCreateView().
 */
public abstract class QMUIFragment extends Fragment {

    protected abstract View onCreateView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView();
    }

    protected boolean canDragBack() {
        return true;
    }

    protected void onBackPressed() {
        popBackStack();
    }

    /**
     * Leaves this fragment: the last one in the activity's own container closes the activity,
     * any other is popped off the back stack.
     */
    protected void popBackStack() {
        FragmentManager manager = getParentFragmentManager();
        if (getId() == ((QMUIFragmentActivity) requireActivity()).getContextViewId()
                && manager.getBackStackEntryCount() <= 1) {
            requireActivity().finish();
        } else {
            manager.popBackStack();
        }
    }
}
