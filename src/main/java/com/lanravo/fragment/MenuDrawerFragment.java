/*
 * Builds and themes the side navigation drawer of the home screen, wires each menu row to an
 * action, and keeps small count badges beside the achievements, help and chat rows. onCreateView
 * inflates the layout and then, in a fixed order, reads preference flags, hides the rows those
 * flags rule out, attaches click listeners, starts an asynchronous user fetch that ends in a badge
 * refresh, and applies theme fonts and colours. Most rows report their view id and the badgeCounts
 * map to the host activity through NavigationDrawerCallbacks, which onAttach requires the activity
 * to implement. The chat and profile rows instead send a React Native event and close the drawer,
 * and the legal row opens a confirmation dialog that launches a browser. The host may later call
 * updateBadgeCount, updateChatBadgeCount or updateDrawerView, all of which read views from
 * mRootView and so need onCreateView to have run first.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class MenuDrawerFragment extends Fragment {

    /**
     * A pointer to the current callbacks instance (the parent activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Root of the inflated drawer layout, set in onCreateView. Every lookup, theming and update
     * method in this class reads its views from it, so none of them can run before onCreateView.
     */
    private View mRootView;

    /**
     * Badge text views cached by assignGlobalFields and used by setupStateBasedViews. The update
     * methods look the same ids up again from mRootView.
     */
    private TextView badgeAchievementsCell;
    private TextView badgeChatCell;
    private TextView badgeHelpCell;
    /**
     * Read once per onCreateView. When true, the friends row and its divider are hidden and the
     * row gets no click listener.
     */
    private boolean isVCOnly;
    /**
     * True only when the "playerChat.enabled" setting holds exactly "TRUE". It decides whether the
     * chat row is shown, clickable and given a badge count.
     */
    private boolean isChatEnabled;
    /**
     * Latest counts keyed by CHAT, HELP and TROPHIES, passed to the host with every generic row
     * click. It is recreated empty on each onCreateView, so a click made before the badge fetch
     * completes passes an empty map.
     */
    private HashMap<String, Integer> badgeCounts;

    /**
     * Corner radius of the icon backgrounds in dp; themeSingleIcon converts it to pixels for the
     * current screen.
     */
    private static final float CORNER_RADIUS = 5f;

    public static final String CHAT = "CHAT";
    public static final String HELP = "HELP";
    public static final String TROPHIES = "TROPHIES";
    public static final String BADGE_COUNTS = "BADGE_COUNTS";
    /**
     * Counts above MAX_BADGE_COUNT are displayed as this text, so a count of 12 shows "9+" while a
     * count of 9 shows "9".
     */
    public static final String BADGE_OVERFLOW_STRING = "9+";
    public static final int MAX_BADGE_COUNT = 9;

    /**
     * Shared listener for the rows the host activity handles itself; the clicked view's id tells
     * the host which row was pressed.
     */
    protected OnClickListener mListener;
    protected OnClickListener mChatListener;
    protected OnClickListener mProfilePageListener;
    protected OnClickListener mLegalListener;

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks
    {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavItemSelected(int position, HashMap<String, Integer> badgeCounts);
    }

    /**
     * The constructor only creates the listeners. They call getActivity(), getFragmentManager()
     * and getResources() when clicked, so they rely on the fragment being attached at click time.
     */
    public MenuDrawerFragment() {
        mListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the React Native main navigator before the host reacts, so the chosen
                // screen opens from the navigator root.
                HomeActivity.emitRCTDeviceEvent("PopMainNavigatorToRoot");
                // mCallbacks is null after onDetach; in that case the click only resets the
                // navigator.
                if (mCallbacks != null) {
                    mCallbacks.onNavItemSelected(v.getId(), badgeCounts);
                }
            }
        };

        mChatListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the right-hand (END) drawer, asks the React side to show the chat lobby,
                // then pops the fragment back stack.
                DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.END);
                WritableMap map = new WritableNativeMap();
                // The "otaEvent" key tells the shared "DisplayOTAFromSideMenu" handler which
                // screen to display; the profile listener sends "ShowPlayerProfile" through the
                // same event.
                map.putString("otaEvent", "LaunchChatLobby");
                HomeActivity.emitRCTDeviceEvent("DisplayOTAFromSideMenu", map);
                getFragmentManager().popBackStack();
            }
        };

        // Follows the same three steps as the chat listener, but requests the player profile
        // screen.
        mProfilePageListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.END);
                WritableMap map = new WritableNativeMap();
                map.putString("otaEvent", "ShowPlayerProfile");
                HomeActivity.emitRCTDeviceEvent("DisplayOTAFromSideMenu", map);
                getFragmentManager().popBackStack();
            }
        };

        mLegalListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the positive button opens the legal page. The negative button has a null
                // listener, so it just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.legal_dialog_message)
                        .setTitle(R.string.legal_dialog_title)
                        .setPositiveButton(R.string.legal_dialog_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    String url = getResources().getString(R.string.legal_dialog_url);
                                    // The address comes from a string resource and is opened with
                                    // a generic view intent, so whichever installed app handles
                                    // that URI is launched.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    // There is no browser that can handle the intent...
                                    Toast.makeText(
                                            getContext(),
                                            getResources().getString(R.string.legal_dialog_error),
                                            Toast.LENGTH_LONG
                                    ).show();
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.legal_dialog_cancel, null);
                AlertDialog dialog = builder.create();
                // Touches outside the dialog do not dismiss it, so the user has to answer with one
                // of its buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false for attachToRoot lets the fragment manager add the returned view to the
        // container itself.
        mRootView = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container,
                false);

        ColorDrawable background = new ColorDrawable();
        // Passes 1.0 as the opacity together with the theme's primary view colour to set the
        // drawer's background.
        background.setColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(getContext()), 1.0));
        mRootView.setBackground(background);

        // The order matters: assignGlobalFields sets the flags and badge views that the next two
        // calls read, and creates the badgeCounts map that the badge fetch fills in.
        assignGlobalFields();
        setupStateBasedViews();
        setViewClickListeners();
        updateBadgeCountIfUserExists();
        themeCells();
        return mRootView;
    }

    /**
     * Assign global fields. Important for view setup and other methods below.
     */
    private void assignGlobalFields() {
        badgeCounts = new HashMap<>();
        isVCOnly = LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
        Map<String, String> settings = LanravoPreferences.instance(getContext()).getSettings();
        // The containsKey check keeps equals from being called on a null value. Any value other
        // than the exact uppercase "TRUE", such as "true", disables chat.
        isChatEnabled = settings.containsKey("playerChat.enabled") && settings.get("playerChat.enabled").equals("TRUE");

        badgeAchievementsCell = ViewUtils.byId(mRootView, R.id.achievements_badge_text);
        badgeChatCell = ViewUtils.byId(mRootView, R.id.chat_badge_text);
        badgeHelpCell = ViewUtils.byId(mRootView, R.id.help_badge_text);
    }

    /**
     * Hide/show views based on app state.
     */
    private void setupStateBasedViews() {
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

        // Badges stay hidden until their counts are known
        badgeAchievementsCell.setVisibility(View.INVISIBLE);
        badgeChatCell.setVisibility(View.INVISIBLE);
        badgeHelpCell.setVisibility(View.INVISIBLE);

        // If in VC only mode, hide the Friends/Mutual Friends
        if (isVCOnly) {
            // GONE rather than INVISIBLE collapses both the row and its divider, so no empty gap
            // is left in the menu.
            mRootView.findViewById(R.id.menu_friends).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_friends).setVisibility(View.GONE);
        }

        // If chat is not enabled hide side menu cell
        if (!isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_chat).setVisibility(View.GONE);
        }

        // If exit not allowed, hide the Exit menu
        if (!prefs.isExitAllowed()) {
            // The exit frame is hidden on its own, with no divider removed alongside it.
            mRootView.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
        }

        // If replay beta is not enabled, hide the Replay Beta menu
        if (!prefs.replayBetaEnabled()) {
            mRootView.findViewById(R.id.menu_replay_beta).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_replay_beta).setVisibility(View.GONE);
        }
    }

    /**
     * Rows hidden by a flag get no listener. The replay beta row always gets one, because
     * updateDrawerView can show it later without rebuilding the view.
     */
    private void setViewClickListeners() {
        if (!isVCOnly) {
            mRootView.findViewById(R.id.menu_friends).setOnClickListener(mListener);
        }

        if (isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setOnClickListener(mChatListener);
        }

        // The legal and profile rows use their own listeners; every remaining row goes through
        // mListener to the host.
        mRootView.findViewById(R.id.menu_legal).setOnClickListener(mLegalListener);
        mRootView.findViewById(R.id.menu_profile).setOnClickListener(mProfilePageListener);
        mRootView.findViewById(R.id.menu_achievements).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_account).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_replay_beta).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_help).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_exit).setOnClickListener(mListener);
    }

    /**
     * If there is a user logged in, fetch the user and profile and update the badges shown next
     * to the menu items.
     */
    private void updateBadgeCountIfUserExists() {
        // Makes two chained network calls: the user is fetched and stored in
        // LanravoUserPreferences, then the profile is fetched by that user's id. Badges refresh
        // only when both calls succeed, and a failure in either leaves the badges hidden.
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(getActivity()).updateUser(user);

                // Only perform below if user profile is also successfully retrieved
                ApiClient.getInstance(getActivity()).user().getUserProfile(user.getId(), new Callback<UserProfile>() {
                    @Override
                    public void success(UserProfile userProfile, Response response) {
                        // The fetched profile object is not read here; updateBadgeCount takes its
                        // numbers from LanravoUserPreferences.
                        updateBadgeCount();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        //Do nothing
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                //Do nothing
            }
        });
    }

    /**
     * Re-reads the replay beta flag so the host can toggle that row after creation. Unlike
     * setupStateBasedViews, this method can also make the row visible again.
     */
    public void updateDrawerView() {
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

        int visibility = View.GONE;
        if (prefs.replayBetaEnabled()) {
            visibility = View.VISIBLE;
        }

        mRootView.findViewById(R.id.menu_replay_beta).setVisibility(visibility);
        mRootView.findViewById(R.id.nav_div_replay_beta).setVisibility(visibility);
    }

    /**
     * Hides the chat badge first, so a count that has dropped to zero clears it. The count is
     * stored in badgeCounts only while chat is enabled.
     */
    public void updateChatBadgeCount() {
        TextView badgeChatCell = mRootView.findViewById(R.id.chat_badge_text);
        badgeChatCell.setVisibility(View.INVISIBLE);

        if (isChatEnabled) {
            int numChatMessages = LanravoUserPreferences.instance(getContext()).getUnreadChatMessageCount();
            badgeCounts.put(CHAT, numChatMessages);

            // A count of zero or less leaves the badge hidden.
            if (numChatMessages > 0) {
                showBadgeCount(badgeChatCell, String.valueOf(numChatMessages));
            }
        }
    }

    /**
     * Refreshes the achievement and help badges, then calls updateChatBadgeCount, so one call
     * updates all three badges.
     */
    public void updateBadgeCount() {
        /*
        TODO: Add call to get user profile here to update state preferences in userPrefStore
        (and android's LanravoUserPreferences) when menu drawer is opened to update numbers
        represented in red ovals; easy enough to get user if local user preferences are non-empty,
        if not store user and build user profile using makeUserProfile must be called.
        */
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity());
        userPrefs.getUser();

        TextView badgeAchievementsCell = mRootView.findViewById(R.id.achievements_badge_text);
        TextView badgeHelpCell = mRootView.findViewById(R.id.help_badge_text);
        // Both badges are hidden first, so a badge whose count has fallen to zero disappears.
        badgeAchievementsCell.setVisibility(View.INVISIBLE);
        badgeHelpCell.setVisibility(View.INVISIBLE);

        // Math.round turns each stored float into an int, so for example 2.6 becomes 3 and 0.4
        // becomes 0, which hides the badge.
        int numTrophies = Math.round(LanravoUserPreferences.instance(getContext()).getUnclaimedTrophies());
        int numHelpMessages = Math.round(LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages());

        // The counts are stored even when they are zero, so the host reads 0 rather than finding
        // the key missing.
        badgeCounts.put(TROPHIES, numTrophies);
        badgeCounts.put(HELP, numHelpMessages);

        if (numTrophies > 0) {
            showBadgeCount(badgeAchievementsCell, String.valueOf(numTrophies));
        }

        if (numHelpMessages > 0) {
            showBadgeCount(badgeHelpCell, String.valueOf(numHelpMessages));
        }

        updateChatBadgeCount();
    }

    /**
     * Takes the count as text and parses it back to compare with MAX_BADGE_COUNT. The callers pass
     * String.valueOf of an int, so parsing succeeds; for example "10" becomes 10, which is greater
     * than 9 and so displays "9+".
     */
    private void showBadgeCount(TextView badge, String count) {
        Integer countInt = Integer.parseInt(count);
        String displayText = countInt > MAX_BADGE_COUNT ? BADGE_OVERFLOW_STRING : count;
        badge.setVisibility(View.VISIBLE);
        badge.setText(String.valueOf(displayText));
    }

    private void themeCells() {
        themeIcons();
        themeText();
        themeSubtext();
    }

    private void themeIcons() {
        // Get the icons in the navigation cells
        themeSingleIcon(R.id.menu_profile_icon);
        themeSingleIcon(R.id.menu_achievements_icon);
        themeSingleIcon(R.id.menu_legal_icon);
        themeSingleIcon(R.id.menu_chat_icon);
        themeSingleIcon(R.id.menu_friends_icon);
        themeSingleIcon(R.id.menu_account_icon);
        themeSingleIcon(R.id.menu_replay_beta_icon);
        themeSingleIcon(R.id.menu_help_icon);
    }

    /**
     * Gives an icon the theme's rounded button background and tints the icon image with the
     * matching button text colour.
     */
    private void themeSingleIcon(int iconId) {
        GradientDrawable buttonBkgd = ThemeStyleManager.getBtnGradientTwo(getContext());
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the logical density (dpi bucket over the 160 dpi baseline), e.g. an xhdpi
        // screen gives a scale of 2 and a 10px corner radius.
        final float dpToPxScale = displayMetrics.density;
        buttonBkgd.setCornerRadius(CORNER_RADIUS * dpToPxScale); // scale the radius from dp to pixels
        int btnTint = ThemeStyleManager.getBtnTextColorTwo(getContext());
        ImageView icon = mRootView.findViewById(iconId);
        // setColorFilter tints the image content with btnTint, while the gradient set next is
        // drawn behind it as the background.
        icon.setColorFilter(btnTint);
        icon.setBackground(buttonBkgd);
    }

    private void themeText() {
        themeSingleTextView(R.id.nav_drawer_profile_text);
        themeSingleTextView(R.id.nav_drawer_achievements_text);
        themeSingleTextView(R.id.nav_drawer_legal_text);
        themeSingleTextView(R.id.nav_drawer_chat_text);
        themeSingleTextView(R.id.nav_drawer_friends_text);
        themeSingleTextView(R.id.nav_drawer_account_text);
        themeSingleTextView(R.id.nav_drawer_help_text);
        themeSingleTextView(R.id.nav_drawer_replay_beta_text);
    }

    /**
     * Applies the row title style: the secondary theme font, the H4 size and the primary text
     * colour.
     */
    private void themeSingleTextView(int textId) {
        Typeface fontSecondary = ThemeStyleManager.getFontSecondary(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH4(getContext());
        int fontColor = ThemeStyleManager.getTextColorPrimary(getContext());
        TextView textView = ViewUtils.byId(mRootView, textId);
        textView.setTypeface(fontSecondary);
        // With a plain number, setTextSize treats the value as scaled pixels (sp), so the text
        // follows the user's font-size setting.
        textView.setTextSize(fontSize);
        textView.setTextColor(fontColor);
    }

    private void themeSubtext() {
        themeSingleSubTextView(R.id.nav_drawer_profile_subtext);
        themeSingleSubTextView(R.id.nav_drawer_achievements_subtext);
        themeSingleSubTextView(R.id.nav_drawer_legal_subtext);
        themeSingleSubTextView(R.id.nav_drawer_chat_subtext);
        themeSingleSubTextView(R.id.nav_drawer_friends_subtext);
        themeSingleSubTextView(R.id.nav_drawer_account_subtext);
        themeSingleSubTextView(R.id.nav_drawer_help_subtext);
    }

    /**
     * Styles row subtitles like the titles, but with the italic primary font and the smaller H5
     * size.
     */
    private void themeSingleSubTextView(int textId) {
        Typeface fontPrimaryItalic = ThemeStyleManager.getFontPrimaryItalic(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH5(getContext());
        int fontColor = ThemeStyleManager.getTextColorPrimary(getContext());
        TextView textView = ViewUtils.byId(mRootView, textId);
        textView.setTypeface(fontPrimaryItalic);
        textView.setTextSize(fontSize);
        textView.setTextColor(fontColor);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // look up the content container view; the result is currently unused
        getActivity().findViewById(fragmentId);
        // Draws the shadow on the END edge, the same side the chat and profile listeners close the
        // drawer from.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails unless the host activity implements NavigationDrawerCallbacks. It is
            // rethrown with a clearer message, so the problem shows up when the fragment attaches
            // rather than at the first click.
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so a detached fragment no longer calls it; mListener
        // checks for this null before reporting a click.
        mCallbacks = null;
    }
}
