/*
 * Shows a fullscreen tutorial dialog with an image and an OK button, plus a bouncing arrow in
 * pregame mode and a spotlight mask on first viewing. The factory methods store a pregame flag and
 * an image URL in the arguments. onCreateView reads these and runs the setup helpers in order,
 * adding the spotlight last so it can be inserted among the children that are already inflated.
 * The OK button either dismisses the dialog or, in pregame mode, runs the game-start runnable held
 * by ReactVersusManagerModule.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.react.SpotlightMaskedView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * 
 * The helper page shown when a user enters the app for the first time on a new device,
 * Or when requested from contextual help menu
 *
 */
public class GameTutorialFragment extends OverlayDialogFragment {

    /**
     * Both argument keys are prefixed with the class name, so they are distinct from plain keys
     * such as IMAGE_GAME_TAG or HELP in the same Bundle.
     */
    public static final String IS_PREGAME_TUTORIAL = GameTutorialFragment.class.getName() + ".TUTORIAL";

    public static final String PREGAME_TUTORIAL_IMAGE_URL = GameTutorialFragment.class.getName() + ".TUTORIAL.IMAGE";

    private static final String TAG = GameTutorialFragment.class.getSimpleName();

    /**
     * The factory methods here never set this key; setImageByBundle reads it as the last fallback
     * image URL.
     */
    public static final String IMAGE_GAME_TAG = "game_image_url";

    /**
     * Used for all four sides of the spotlight mask around the OK button.
     */
    public static final int INSET_VALUE = 4;

    private SpotlightMaskedView mSpotlightMaskedView;

  /**
   * Method to display the dialogfragment.
   * @param aMgr
   */
  public static void show(FragmentManager aMgr) {

        // Create and show the dialog.
        if (aMgr != null) {
            // Always non-pregame, so the OK button dismisses the dialog; a null manager shows
            // nothing.
            GameTutorialFragment dialog = newInstance(false);
            dialog.show(aMgr, TAG);
        }
  }

  /**
   * Create new instance without an image override
   * @param isPregame
   */
  public static GameTutorialFragment newInstance(boolean isPregame) {
    // An empty URL counts as no override, so setupTutorialImage falls through to the next image
    // source.
    return newInstance(isPregame, "");
  }

  /**
   * Create a new instance of the Dialog Fragment, providing "isPregame" as an argument.
   * @param isPregame - Flag to display the bouncing Arrow button or Not.
   *                  Signifies if this Dialog appears on when before a game starts.
   * @param imageUrl - override the image of the tutorial
   */
  public static GameTutorialFragment newInstance(boolean isPregame, String imageUrl) {
      GameTutorialFragment frag = new GameTutorialFragment();
      Bundle bundle = new Bundle();
      bundle.putBoolean(IS_PREGAME_TUTORIAL, isPregame);
      bundle.putString(PREGAME_TUTORIAL_IMAGE_URL, imageUrl);
      frag.setArguments(bundle);
      return frag;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // setupOnKeyListener calls getDialog(), so this fragment has to be shown as a dialog, as
    // show() does.
    setupOnKeyListener();
    setFullscreen(true);
    final FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_game_tutorial, container, false);
    final Button okButton = byId(rootView, R.id.ok_button);

    // This requires arguments, which both newInstance methods supply.
    boolean isPregame = getArguments().getBoolean(IS_PREGAME_TUTORIAL);

    setupTutorialImage(rootView);
    setupOkButton(rootView, okButton, isPregame);
    setupArrowImage(rootView, okButton, isPregame);

    // This runs after setupOkButton, so the mask targets a button that already has its click
    // handling.
    setupFTUESpotlight(rootView, okButton);

    return rootView;
  }

  private void setupOnKeyListener() {
    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // For Back, the press returns false and the release returns true, so the release is
        // consumed and Back does not cancel the dialog; other keys are passed on.
        if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
              return false;
          } else {
              return true;
          }
        }
        return false;
      }
    });
  }

  private void setupTutorialImage(FrameLayout rootView) {
    LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
    ImageView bg = byId(rootView, R.id.game_image);
    String tutorialImageUrl = getArguments().getString(PREGAME_TUTORIAL_IMAGE_URL);
    // Image sources are tried in this order: a non-empty override URL, then the tutorial_image_url
    // setting when HomeActivity reports a tutorial, then the IMAGE_GAME_TAG argument.
    if(tutorialImageUrl != null && !tutorialImageUrl.equals("")) {
      Picasso.with(getActivity()).load(tutorialImageUrl).fit().into(bg);
    } else if (HomeActivity.getHomeActivity().isTutorialExists()) {
      Picasso.with(getActivity())
          .load(prefs.getSettings().get("tutorial_image_url"))
          .fit().into(bg);
    } else {
      setImageByBundle(bg);
    }
  }

  private void setImageByBundle(ImageView bg) {
    Bundle bundle = getArguments();
    Picasso.with(getActivity()).load(bundle.getString(IMAGE_GAME_TAG)).fit().into(bg);
  }

  private void setupFTUESpotlight(FrameLayout rootView, Button okButton) {
    SharedPreferences prefs = getContext().getSharedPreferences("lanravo",
            Context.MODE_PRIVATE);
    // Both flags default to false, so with fresh preferences the spotlight shows unless the HELP
    // argument is set.
    boolean legacyViewedRequirement = prefs.getBoolean("SKZFTUETabTutorialViewed", false);
    boolean tutorialViewed = prefs.getBoolean("SKZFTUEMatchStreamTutorialViewed", false);
    if (shouldDisplaySpotlight(legacyViewedRequirement, tutorialViewed)) {
      addSpotlight(rootView, okButton);
    }
  }

  private void addSpotlight(FrameLayout rootView, Button okButton) {
    mSpotlightMaskedView = new SpotlightMaskedView(getContext());
    HashMap<String,Integer> insets = new HashMap<>();
    insets.put("top", INSET_VALUE);
    insets.put("bottom", INSET_VALUE);
    insets.put("left", INSET_VALUE);
    insets.put("right", INSET_VALUE);
    mSpotlightMaskedView.setInsets(insets);
    mSpotlightMaskedView.setMaskCornerRadius(ThemeStyleManager.getViewCornerRadiusPrimary(getContext()));
    mSpotlightMaskedView.setMaskView(okButton);
    mSpotlightMaskedView.setMaskRef(R.id.ok_button);
    mSpotlightMaskedView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A touch on the mask stops its repeating task with false, while the OK button passes
        // true; returning false lets the view's own touch handling run.
        mSpotlightMaskedView.stopRepeatingTask(false);
        return false;
      }
    });
    // Index childCount - 1 inserts the mask just below the topmost child, so that child is drawn
    // over it.
    rootView.addView(mSpotlightMaskedView, rootView.getChildCount() - 1);
  }

  private void setupOkButton(FrameLayout rootView, Button okButton, final boolean isPregame) {
    View buttonBackground = byId(rootView, R.id.button_background);
    buttonBackground.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor(getContext()));
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The mask exists only when shouldDisplaySpotlight allowed it, which is why it is checked
        // for null.
        if (mSpotlightMaskedView != null) {
          mSpotlightMaskedView.stopRepeatingTask(true);
        }
        // The pregame path does not call dismiss here.
        if (!isPregame) {
          dismiss();
        } else {
          ReactVersusManagerModule.executeGameStartRunnable();
        }
      }
    });
  }

  private void setupArrowImage(FrameLayout rootView, Button okButton, boolean isPregame) {
    final ImageView arrowImageView = rootView.findViewById(R.id.arrow_tutorial);
    if (!isPregame) {
      arrowImageView.setVisibility(View.GONE);
    } else {
      arrowImageView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));

      // The button has no measured height until layout, so the arrow's margin is set during the
      // first global layout pass, and the listener then removes itself so it runs once.
      rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
          // Place the arrow above the ok button once the button has been measured.
          FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arrowImageView.getLayoutParams();
          layoutParams.setMargins(0, 0, 0, okButton.getMeasuredHeight());
          arrowImageView.setLayoutParams(layoutParams);
          rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }
  }

  private boolean shouldDisplaySpotlight(boolean legacyViewedRequirement, boolean tutorialViewed) {
    // The spotlight shows only when HELP and both viewed flags are all false; any one set to true
    // hides it. HELP is not set by the factories here, so it defaults to false.
    return !(getArguments().getBoolean("HELP") || legacyViewedRequirement || tutorialViewed);
  }
}
