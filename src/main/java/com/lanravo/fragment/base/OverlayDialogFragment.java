package com.lanravo.fragment.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.lanravo.util.ViewUtils;

/**
 * Base of the SDK's dialogs that are laid over the current screen. A fullscreen one covers the
 * whole window with its own layout on a transparent window background.
 */
public class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen = false;

    /**
     * Call from onCreate, before the dialog is built.
     */
    public void setFullscreen(boolean aFullscreen) {
        mFullscreen = aFullscreen;
        if (aFullscreen) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            setStyle(STYLE_NORMAL, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (mFullscreen && dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public <T extends View> T byId(View aParent, int aId) {
        return ViewUtils.byId(aParent, aId);
    }

    public View byIdWithClick(View aParent, int aId, View.OnClickListener aListener) {
        return ViewUtils.byIdWithClick(aParent, aId, aListener);
    }

    /**
     * Short toast for messages that have no screen of their own yet.
     */
    public void placeholderToast(String aMessage) {
        Toast.makeText(getActivity(), aMessage, Toast.LENGTH_SHORT).show();
    }
}
