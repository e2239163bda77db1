package com.lanravo.fragment.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ViewUtils;

/**
 * Base of the SDK's fragments: view lookup, the progress modal, dialogs and navigation through
 * the hosting SDK screen.
 */
public class BaseLanravoFragment extends Fragment {

    /**
     * The title the hosting screen is given while this fragment is resumed, or null for none.
     */
    public String getTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getTitle();
        if (title != null && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public <T extends View> T byId(View aParent, int aId) {
        return ViewUtils.byId(aParent, aId);
    }

    public View byIdWithClick(View aParent, int aId, View.OnClickListener aListener) {
        return ViewUtils.byIdWithClick(aParent, aId, aListener);
    }

    public void showProgressModal() {
        ProgressModalDialog.show(getFragmentManager());
    }

    public void hideProgressModal() {
        ProgressModalDialog.dismiss(getFragmentManager());
    }

    public void showDialog(DialogFragment aDialog) {
        aDialog.show(getFragmentManager(), aDialog.getClass().getSimpleName());
    }

    /**
     * Opens the fragment in the hosting SDK screen's content container, on its back stack.
     */
    public void navigateTo(Fragment aFragment) {
        ((LanravoInternalActivity) getActivity()).navigateTo(aFragment);
    }
}
