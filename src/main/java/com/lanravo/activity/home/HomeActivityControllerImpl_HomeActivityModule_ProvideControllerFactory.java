/*
 * Adapts HomeActivityModule.provideController to the Factory interface the component uses. get()
 * and the static proxy both call the module on every call and turn a null result into a
 * NullPointerException with the fixed message. Reuse of one controller comes only from the
 * DoubleCheck wrapper the component puts around this factory.
 */
package com.lanravo.activity.home;

import com.lanravo.activity.HomeActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HomeActivityControllerImpl_HomeActivityModule_ProvideControllerFactory
    implements Factory<HomeActivity.Controller>
{
  private final HomeActivityControllerImpl.HomeActivityModule module;

  public HomeActivityControllerImpl_HomeActivityModule_ProvideControllerFactory(
      HomeActivityControllerImpl.HomeActivityModule module)
  {
    this.module = module;
  }

  @Override
  public HomeActivity.Controller get()
  {
    // No caching here: each call builds a new controller, and that controller builds its own
    // component.
    return Preconditions.checkNotNull(
        module.provideController(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static HomeActivityControllerImpl_HomeActivityModule_ProvideControllerFactory create(
      HomeActivityControllerImpl.HomeActivityModule module)
  {
    return new HomeActivityControllerImpl_HomeActivityModule_ProvideControllerFactory(module);
  }

  public static HomeActivity.Controller proxyProvideController(
      HomeActivityControllerImpl.HomeActivityModule instance)
  {
    return Preconditions.checkNotNull(
        instance.provideController(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
