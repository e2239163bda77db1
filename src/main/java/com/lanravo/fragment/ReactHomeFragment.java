/*
 * A home-screen fragment that listens to the shared event bus between onStart and onStop and
 * offers static helpers for changing the visible tab. The helpers gotoStore, goToMatchSelect and
 * the three switchToTab overloads all end in showTab. Along the way the shorter overloads fill in
 * false for animation and null for arguments. Back presses are reported as not handled, and
 * onDestroy unmounts the React application of the root view when one is set.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.UserUtils;
import com.squareup.otto.Subscribe;

/**
 * This fragment has no view of its own because onCreateView returns null. The static tab methods
 * forward to LanravoModule.
 */
public class ReactHomeFragment extends BaseHomeFragment implements
        BackStackMonitor, DefaultHardwareBackBtnHandler
{

  public static Tab mCurrentTab;
  public static final String MATCH_STREAM = "stream";
  private Fragment mCurrentFragmentTab = new Fragment();

  public static final String STREAM       = "stream";
  public static final String STOREFRONT   = "STOREFRONT";
  public static final String LEAGUES      = "LEAGUES";
  public static final String LIST         = "LIST";
  public static final String LEAGUESDETAIL         = "LEAGUESDETAIL";
  private ReactRootView mReactRootView;


  /**
   * showTab sends these constants to the module by their names.
   */
  public enum Tab {
    HOME, PLAY, STORE, LEAGUES
  }

  ApiClient mApi;
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The cast throws ClassCastException unless the host is a HomeActivity, so this fragment can
    // only attach to one.
    HomeActivity homeActivity = (HomeActivity) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public String getTitle() {
    return "Home";
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    return null;
  }


  public void setupFooter(View container) {
  }


  private void showAwardedTrophiesAsBadge() {
  }
  public void updateUser() {
    // Passes the current activity to UserUtils; while detached, getActivity() returns null.
    UserUtils.updateUser(getActivity());
  }

  /**
   * Otto delivers UserUpdateEvent here only while this fragment is registered, between onStart and
   * onStop.
   */
  @Subscribe
  public void updateUser(UserUpdateEvent event) {
  }

  @Subscribe
  public void updateFooter(FooterUpdateEvent event) {
  }
  /**
   * Start and Stop reacting on the bus events
   */
  @Override
  public void onStart() {
    super.onStart();
    // Registering here and unregistering in onStop keeps each registration paired with one
    // removal, and a stopped fragment gets no events.
    BusProvider.getInstance().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    BusProvider.getInstance().unregister(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Runs only when a root view was set; the unmount releases the React application it hosts.
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
    }
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }


  @Override
  public boolean onBackPressed()
  {
    // Returns false for every press, so the caller sees the back press as not consumed.
    return false;
  }

  @Override
  public void invokeDefaultOnBackPressed() {
  }



  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  public void setStorePageIndex(int pageIndex) {
  }

  public void setNextStoreTab(final int tabIndex) {
  }

  public static void gotoStore(int tabIndex)
  {
    // The tab index is not passed on; the call only selects the store tab, with no animation.
    switchToTab(Tab.STORE);
  }

  public static void goToMatchSelect() { switchToTab(Tab.PLAY); }


  public static void switchToTab(Tab tab)
  {
    // Every overload leads to showTab, each shorter one filling in a default.
    switchToTab(tab, false);
  }

  public static void switchToTab(Tab tab, boolean shouldAnimateNavBg)
  {
    switchToTab(tab, null, shouldAnimateNavBg);
  }

  public static void switchToTab(Tab tab, Bundle args, boolean shouldAnimateNavBg)
  {
    showTab(tab, args, shouldAnimateNavBg);
  }

  /**
   * Does nothing while LanravoModule has no instance. Tabs are sent by their enum names, so the
   * receiving side must accept "HOME", "PLAY", "STORE" and "LEAGUES".
   */
  public static void showTab(Tab tab, Bundle args, boolean shouldAnimateNavBg)
  {
    if(LanravoModule.getInstance()!=null){
      // A null tab throws NullPointerException at this switch when a module instance exists; each
      // of the four constants has a case.
      switch (tab)
      {
        case STORE:
          LanravoModule.switchToTab("STORE");
          break;
        case PLAY:
          LanravoModule.switchToTab("PLAY");
          break;
        case LEAGUES:
          LanravoModule.switchToTab("LEAGUES");
          break;
        case HOME:
          LanravoModule.switchToTab("HOME");
          break;
      }
    }

  }

}
