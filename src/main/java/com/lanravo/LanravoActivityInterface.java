package com.lanravo;

import android.view.View;

/**
 * Implemented by the activity a game extends. GameActivityDelegate calls these to reach the
 * activity's own (super) content methods after it has taken over setContentView and findViewById.
 */
public interface LanravoActivityInterface {

    /**
     * Sets the view as the activity's content, bypassing the delegate.
     */
    void setContentViewInternal(View view);

    /**
     * Inflates the layout as the activity's content, bypassing the delegate.
     */
    void setContentViewInternal(int layoutResID);

    /**
     * Looks the view up in the activity's own content, bypassing the delegate.
     */
    View findViewByIdInternal(int id);
}
