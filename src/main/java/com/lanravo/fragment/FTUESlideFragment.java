/*
 * Plays a three-page image slideshow timed by the intro.video.length setting and shows its
 * progress on a bar owned by the enclosing FTUEFragment. onCreate gets that bar through the target
 * fragment. onCreateView builds the pager with a child-fragment adapter and DepthPageTransformer.
 * An outside call to startSlideShow then drives both the pages and the bar from a CountDownTimer
 * that ticks every 10 ms, and when the countdown ends the parent is asked to launch the home
 * activity. onPause cancels the countdown so a later call starts over.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.CustomDisabledViewpager;
import com.lanravo.util.LanravoPreferences;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Shows a slideshow of ftue images on first login to lanravo
 */
public class FTUESlideFragment extends Fragment {
  private PagerAdapter mPagerAdapter;
  private static int mCurrentPage = -1;
  private boolean mSlideShowStarted;
  private CustomDisabledViewpager mImageSlideshowViewPager;
  private CountDownTimer mCountdownTimer;
  private ProgressBar mProgressBar;
  private LanravoPreferences prefGlobal;
  private WeakReference<Fragment> parentFragment;

  private Timer timer = new Timer();

  /**
   * Needs a target fragment that is an FTUEFragment, set before this runs; a maximum of 1000 lets
   * onTick report progress in tenths of a percent.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefGlobal = LanravoPreferences.instance(getActivity());
    parentFragment = new WeakReference<Fragment>(getTargetFragment());
    mProgressBar = ((FTUEFragment)parentFragment.get()).getProgressBar();
    if (mProgressBar != null) {
      mProgressBar.setMax(1000);
    }
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View parent = inflater.inflate(R.layout.fragment_ftueslide, container, false);
    mImageSlideshowViewPager = parent.findViewById(R.id.image_slideshow_viewpager);
    mImageSlideshowViewPager.setScrollDurationFactor(6.0);
    mPagerAdapter = new ImageSlidePagerAdapter(getChildFragmentManager());

    setupPager();
    return parent;
  }

  private void setupPager() {
    mImageSlideshowViewPager.setAdapter(mPagerAdapter);
    mImageSlideshowViewPager.setPageTransformer(false, new DepthPageTransformer());
    // Returning false leaves touches unconsumed by this listener, so the pager's own touch
    // handling still runs.
    mImageSlideshowViewPager.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return false;
      }
    });
  }

  /**
   * Repeat calls do nothing until onPause clears the flag, which is set even when the setting is
   * missing or empty and no countdown starts; a non-numeric value makes Integer.valueOf throw
   * NumberFormatException.
   */
  public void startSlideShow() {
    if (!mSlideShowStarted) {
      CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_SLIDESHOW_START");
      mSlideShowStarted = true;
      LanravoPreferences pref = LanravoPreferences.instance(getActivity());
      String videoLength = pref.getSettings().get("intro.video.length");
      if (videoLength != null && videoLength.length() > 0) {
        final int totalTime = Integer.valueOf(pref.getSettings().get("intro.video.length"));
        final int LENGTH = totalTime * 1000;
        // The integer division happens before the float conversion: a 9-second setting gives a
        // LENGTH of 9000 and 3000 ms per slide.
        final float TIME_PER_SLIDE = LENGTH / 3;

        mImageSlideshowViewPager.setCurrentItem(0, true);

        mCountdownTimer = new CountDownTimer(LENGTH, 10) {
          public void onTick(long millisUntilFinished) {
            int timePassed = LENGTH - (int) millisUntilFinished;

            // With a LENGTH of 9000 and 4500 ms left, timePassed is 4500, so the page is
            // floor(4500 / 3000) = 1 and progress is 4500 * 1000 / 9000 = 500, which is half the
            // bar; the min keeps the index at 2, the adapter's last page.
            int pageNo = Math.min((int) Math.floor(timePassed / TIME_PER_SLIDE), 2);
            float percentDone = (float) (timePassed * (1000.0 / LENGTH));
            mProgressBar.setProgress((int) percentDone);

            // Moving the pager only when the page changes keeps the smooth scroll from restarting
            // on every 10 ms tick.
            if (mImageSlideshowViewPager.getCurrentItem() != pageNo) {
              mImageSlideshowViewPager.setCurrentItem(pageNo, true);
            }
          }

          public void onFinish() {
            CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_SLIDESHOW_COMPLETE");
            ((FTUEFragment) parentFragment.get()).launchHomeActivity();
          }
        }.start();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clearing both the flag and the timer lets the next startSlideShow restart from page 0 with a
    // new countdown instead of resuming.
    mSlideShowStarted = false;
    if (mCountdownTimer != null) {
      mCountdownTimer.cancel();
    }
    mCountdownTimer = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    timer.cancel();
  }


  private class ImageSlidePagerAdapter extends FragmentStatePagerAdapter {
    ImageSlidePagerAdapter(FragmentManager frag) {
      super(frag);
    }

    @Override
    public Fragment getItem(int position) {
      return ImageSlideFragment.newInstance(position);
    }

    @Override
    public int getCount() {
      // Three pages, which matches the LENGTH / 3 split and the cap of 2 in onTick.
      return 3;
    }
  }

  /**
   * Pageformatter for viewpager.
   */
  public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);
      } else if (position <= 0) { // [-1,0]
        // Use the default slide transition when moving to the left page
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);

      } else if (position <= 1) { // (0,1]
        // Fade the page out.
        view.setAlpha(1 - position);
        // Counteract the default slide transition
        view.setTranslationX(pageWidth * -position);
        // Scale the page down
        float scaleFactor = MIN_SCALE
            + (1 - MIN_SCALE) * (1 - Math.abs(position));
        // At position 0.5 the page has alpha 0.5 and is shifted left by half its width, so it
        // stays in place, and it scales to 0.75 + 0.25 * 0.5 = 0.875.
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }
}
