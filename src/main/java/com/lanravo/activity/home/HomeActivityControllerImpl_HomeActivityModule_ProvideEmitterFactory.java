/*
 * Adapts HomeActivityModule.provideEmitter to the Factory interface the component uses. get() and
 * the static proxy both call the module on every call and turn a null result into a
 * NullPointerException with the fixed message. Reuse of one emitter comes only from the
 * DoubleCheck wrapper the component puts around this factory.
 */
package com.lanravo.activity.home;

import com.lanravo.activity.HomeActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HomeActivityControllerImpl_HomeActivityModule_ProvideEmitterFactory
    implements Factory<HomeActivity.ReactEmitter>
{
  private final HomeActivityControllerImpl.HomeActivityModule module;

  public HomeActivityControllerImpl_HomeActivityModule_ProvideEmitterFactory(
      HomeActivityControllerImpl.HomeActivityModule module)
  {
    this.module = module;
  }

  @Override
  public HomeActivity.ReactEmitter get()
  {
    // Each call returns a new ReactEmitterImpl from the module.
    return Preconditions.checkNotNull(
        module.provideEmitter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static HomeActivityControllerImpl_HomeActivityModule_ProvideEmitterFactory create(
      HomeActivityControllerImpl.HomeActivityModule module)
  {
    return new HomeActivityControllerImpl_HomeActivityModule_ProvideEmitterFactory(module);
  }

  public static HomeActivity.ReactEmitter proxyProvideEmitter(
      HomeActivityControllerImpl.HomeActivityModule instance)
  {
    return Preconditions.checkNotNull(
        instance.provideEmitter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
