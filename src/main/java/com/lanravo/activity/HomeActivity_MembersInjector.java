package com.lanravo.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets mController on a HomeActivity that already exists, using the provider.
 */
public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<HomeActivity.Controller> mControllerProvider;

  public HomeActivity_MembersInjector(Provider<HomeActivity.Controller> mControllerProvider) {
    this.mControllerProvider = mControllerProvider;
  }

  public static MembersInjector<HomeActivity> create(
      Provider<HomeActivity.Controller> mControllerProvider) {
    return new HomeActivity_MembersInjector(mControllerProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    injectMController(instance, mControllerProvider.get());
  }

  public static void injectMController(HomeActivity instance, HomeActivity.Controller mController) {
    // Writes the package-private field directly, so this class must stay in the activity's
    // package.
    instance.mController = mController;
  }
}
