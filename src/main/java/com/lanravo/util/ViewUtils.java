package com.lanravo.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    /**
     * Finds a view by id, typed as the caller expects.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T byId(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    /**
     * Finds a view by id and sets its click listener.
     */
    public static <T extends View> T byIdWithClick(View parent, int id, View.OnClickListener listener) {
        T view = byId(parent, id);
        view.setOnClickListener(listener);
        return view;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
