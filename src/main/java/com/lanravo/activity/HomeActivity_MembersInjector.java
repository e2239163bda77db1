package com.lanravo.activity;

/**
 * Sets mController on a HomeActivity that already exists (DaggerHomeActivityHelper_HomeActivityComponent).
 */
public final class HomeActivity_MembersInjector {

  public static void injectMController(HomeActivity instance, HomeActivity.Controller mController) {
    // Writes the package-private field directly, so this class must stay in the activity's
    // package.
    instance.mController = mController;
  }
}
