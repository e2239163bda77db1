package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

/**
 * First-time screen of a new player: the intro slideshow (FTUESlideFragment) above a progress bar.
 * When the slideshow ends, Home opens with the first-time match.
 *
 * The slideshow fragment names this fragment as its target, and a target must live in the same
 * FragmentManager, so the slides are added to this fragment's manager inside this fragment's
 * layout (ftue_slides_container) and removed again with this fragment's view. They are added only
 * once this fragment is resumed: WelcomeFragment can load the FTUE twice in a row, and slides
 * added for a screen already replaced would name a target that is gone.
 */
public class FTUEFragment extends BaseLanravoFragment {

    private static final String TAG = "FTUEFragment";
    private static final String SLIDES_TAG = "SKZ_FTUE_SLIDES_FRAGMENT";
    /**
     * Intent extra read by HomeActivity.getLaunchOptions: Home starts the first-time match.
     */
    private static final String BEGIN_FTUE_MATCH = "BEGIN_FTUE_MATCH";
    private static final String INTRO_LENGTH_SETTING = "intro.video.length";
    private static final long RETRY_DELAY_MS = 100;

    private ProgressBar mProgressBar;
    private View mBackButton;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Adds the slides if this screen has none yet and starts the slideshow once they are resumed.
     * The slides are added in a transaction of their own, so this is retried a little later until
     * they are.
     */
    private final Runnable mStartSlideShow = new Runnable() {
        @Override
        public void run() {
            if (!isResumed()) {
                return;
            }
            FragmentManager manager = getFragmentManager();
            Fragment slides = manager.findFragmentByTag(SLIDES_TAG);
            if (slides == null || slides.getTargetFragment() != FTUEFragment.this) {
                slides = new FTUESlideFragment();
                slides.setTargetFragment(FTUEFragment.this, 0);
                manager.beginTransaction()
                        .add(R.id.ftue_slides_container, slides, SLIDES_TAG)
                        .commit();
            }
            if (slides.isResumed()) {
                ((FTUESlideFragment) slides).startSlideShow();
            } else {
                mHandler.postDelayed(this, RETRY_DELAY_MS);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_ftue, container, false);
        mProgressBar = byId(view, R.id.ftue_progress_bar);
        mBackButton = byId(view, R.id.skz_ftue_back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWelcome();
            }
        });

        // The back button (and with it the device Back key, see WelcomeActivity.onBackPressed)
        // stays hidden while the slideshow plays. Without an intro length the slideshow cannot
        // run, so the way back is offered instead.
        Object introLength = LanravoPreferences.instance(getActivity()).getSettings().get(INTRO_LENGTH_SETTING);
        boolean canPlay = introLength != null && introLength.toString().length() > 0;
        mBackButton.setVisibility(canPlay ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slideshow stops itself on pause, so it is started on every resume.
        mHandler.post(mStartSlideShow);
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mStartSlideShow);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mStartSlideShow);
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            Fragment slides = manager.findFragmentByTag(SLIDES_TAG);
            if (slides != null) {
                manager.beginTransaction().remove(slides).commitAllowingStateLoss();
            }
        }
        mProgressBar = null;
        super.onDestroyView();
    }

    /**
     * The progress bar the slideshow drives.
     */
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Called when the slideshow has finished: the first-time screens count as seen and Home opens
     * with the first-time match; the welcome screen is finished.
     */
    public void launchHomeActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            ContraUtils.log(TAG, "w", "FTUE finished without an activity");
            return;
        }
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
        prefs.setHasSeenFTUEIntro(true);
        prefs.setHasSeenFTUE(true);
        prefs.setFirstLaunch(false);

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(BEGIN_FTUE_MATCH, true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns to the welcome routing: WelcomeActivity reads IS_BACK_FROM_FTUE from its intent and
     * shows the welcome screen for the user already created.
     */
    private void backToWelcome() {
        FragmentActivity activity = getActivity();
        if (activity instanceof WelcomeActivity) {
            activity.getIntent().putExtra(WelcomeActivity.IS_BACK_FROM_FTUE, true);
            ((WelcomeActivity) activity).checkUserState();
        }
    }
}
