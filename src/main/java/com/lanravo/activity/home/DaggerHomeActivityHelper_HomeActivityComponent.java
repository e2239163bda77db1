/*
 * Builds HomeActivityHelper.HomeActivityComponent from one HomeActivityModule. build() makes a
 * default module when none was given; initialize wraps the module's controller and emitter
 * factories in DoubleCheck, and the two inject methods fill HomeActivity's controller and the
 * controller's mEmitter from those cached providers. Each create() call makes a new component, so
 * the caching holds only within one component instance.
 */
package com.lanravo.activity.home;

import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.HomeActivity_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerHomeActivityHelper_HomeActivityComponent implements HomeActivityHelper.HomeActivityComponent {
  private Provider<HomeActivity.Controller> provideControllerProvider;

  private Provider<HomeActivity.ReactEmitter> provideEmitterProvider;

  private DaggerHomeActivityHelper_HomeActivityComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static HomeActivityHelper.HomeActivityComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck keeps the first result, so repeated inject calls on one component reuse a single
    // controller and a single emitter.
    this.provideControllerProvider = DoubleCheck.provider(HomeActivityControllerImpl_HomeActivityModule_ProvideControllerFactory.create(builder.homeActivityModule));
    this.provideEmitterProvider = DoubleCheck.provider(HomeActivityControllerImpl_HomeActivityModule_ProvideEmitterFactory.create(builder.homeActivityModule));
  }

  @Override
  public void inject(HomeActivity homeActivity) {
    injectHomeActivity(homeActivity);
  }

  @Override
  public void inject(HomeActivityControllerImpl homeActivityControllerImpl) {
    injectHomeActivityControllerImpl(homeActivityControllerImpl);
  }

  private HomeActivity injectHomeActivity(HomeActivity instance) {
    // Getting the controller runs HomeActivityControllerImpl's constructor, which builds another
    // component and injects its own emitter, so the controller's emitter is not the one held by
    // this component.
    HomeActivity_MembersInjector.injectMController(instance, provideControllerProvider.get());
    return instance;
  }

  private HomeActivityControllerImpl injectHomeActivityControllerImpl(HomeActivityControllerImpl instance) {
    HomeActivityControllerImpl_MembersInjector.injectMEmitter(instance, provideEmitterProvider.get());
    return instance;
  }

  public static final class Builder {
    private HomeActivityControllerImpl.HomeActivityModule homeActivityModule;

    private Builder() {
    }

    public HomeActivityHelper.HomeActivityComponent build() {
      // A missing module is replaced by a new default one, so builder().build() and create()
      // behave the same.
      if (homeActivityModule == null) {
        this.homeActivityModule = new HomeActivityControllerImpl.HomeActivityModule();
      }
      return new DaggerHomeActivityHelper_HomeActivityComponent(this);
    }

    public Builder homeActivityModule(HomeActivityControllerImpl.HomeActivityModule homeActivityModule) {
      // A null module is rejected here rather than at build time.
      this.homeActivityModule = Preconditions.checkNotNull(homeActivityModule);
      return this;
    }
  }
}
