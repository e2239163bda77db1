package com.lanravo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanravo.R;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.lang.ref.WeakReference;

/**
 * Base of the SDK's own screens. It remembers which of them is resumed, so static code (the
 * launch flow) can reach the screen in front, and it offers the shared helpers: view lookup,
 * the user preferences, fragment navigation and the progress modal.
 */
public class LanravoInternalActivity extends AppCompatActivity {

    private static final String TAG = "LanravoInternalActivity";

    /**
     * The SDK screen currently resumed, or an empty reference when none is.
     */
    private static WeakReference<LanravoInternalActivity> sResumedActivity = new WeakReference<>(null);

    protected LanravoUserPreferences mPrefs;

    /**
     * @return the SDK screen that is currently resumed, or null when none is
     */
    public static LanravoInternalActivity getActivity() {
        return sResumedActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = LanravoUserPreferences.instance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sResumedActivity = new WeakReference<>(this);
    }

    @Override
    protected void onPause() {
        // Only this screen clears the reference, so a newer screen resumed first keeps its own.
        if (sResumedActivity.get() == this) {
            sResumedActivity = new WeakReference<>(null);
        }
        super.onPause();
    }

    /**
     * Shows or hides the shared progress modal on this screen.
     */
    public void toggleLoadingIndicator(boolean show) {
        ContraUtils.log(TAG, "d", "toggleLoadingIndicator: " + show);
        if (show) {
            showProgressModal();
        } else {
            hideProgressModal();
        }
    }

    public void showProgressModal() {
        ProgressModalDialog.show(getSupportFragmentManager());
    }

    public void hideProgressModal() {
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    public View byId(int aId) {
        return findViewById(aId);
    }

    public LanravoUserPreferences prefs() {
        return mPrefs;
    }

    /**
     * Replaces the content of contents_container with the fragment and puts the change on the
     * back stack, so back returns to the previous content.
     */
    public void navigateTo(Fragment aFragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left, R.anim.slide_in_qtr_left, R.anim.slide_out_right)
                .replace(R.id.contents_container, aFragment)
                .addToBackStack(null)
                .commit();
    }
}
