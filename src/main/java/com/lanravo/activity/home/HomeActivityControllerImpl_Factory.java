/*
 * Creates a HomeActivityControllerImpl and then sets its mEmitter from the given provider. The
 * constructor already injects an emitter from its own component, so get() replaces that value with
 * the provider's one, and each get() call returns a new controller.
 */
package com.lanravo.activity.home;

import com.lanravo.activity.HomeActivity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeActivityControllerImpl_Factory implements Factory<HomeActivityControllerImpl>
{
  private final Provider<HomeActivity.ReactEmitter> mEmitterProvider;

  public HomeActivityControllerImpl_Factory(Provider<HomeActivity.ReactEmitter> mEmitterProvider)
  {
    this.mEmitterProvider = mEmitterProvider;
  }

  @Override
  public HomeActivityControllerImpl get()
  {
    HomeActivityControllerImpl instance = newHomeActivityControllerImpl();
    HomeActivityControllerImpl_MembersInjector.injectMEmitter(instance, mEmitterProvider.get());
    return instance;
  }

  public static HomeActivityControllerImpl_Factory create(
      Provider<HomeActivity.ReactEmitter> mEmitterProvider)
  {
    return new HomeActivityControllerImpl_Factory(mEmitterProvider);
  }

  public static HomeActivityControllerImpl newHomeActivityControllerImpl()
  {
    return new HomeActivityControllerImpl();
  }
}
