/*
 * Sets the package-private mEmitter field of HomeActivityControllerImpl. injectMembers takes a
 * fresh value from the provider on each call, while the static injectMEmitter, used by the
 * component and by the factory, assigns whatever value the caller passes.
 */
package com.lanravo.activity.home;

import com.lanravo.activity.HomeActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeActivityControllerImpl_MembersInjector
    implements MembersInjector<HomeActivityControllerImpl>
{
  private final Provider<HomeActivity.ReactEmitter> mEmitterProvider;

  public HomeActivityControllerImpl_MembersInjector(
      Provider<HomeActivity.ReactEmitter> mEmitterProvider)
  {
    this.mEmitterProvider = mEmitterProvider;
  }

  public static MembersInjector<HomeActivityControllerImpl> create(
      Provider<HomeActivity.ReactEmitter> mEmitterProvider)
  {
    return
        new HomeActivityControllerImpl_MembersInjector(mEmitterProvider);
  }

  @Override
  public void injectMembers(HomeActivityControllerImpl instance)
  {
    injectMEmitter(instance, mEmitterProvider.get());
  }

  public static void injectMEmitter(
      HomeActivityControllerImpl instance, HomeActivity.ReactEmitter mEmitter)
  {
    instance.mEmitter = mEmitter;
  }
}
