package com.cynevio.mobile.di.module;

import android.app.Application;

import dagger.Module;

/**
 * Dependency injection module for the application instance. It declares no bindings of its own,
 * so the generated component accepts it and does not read it.
 */
@Module
public class AppModule {

  private final Application mApplication;

  public AppModule(Application application) {
    mApplication = application;
  }
}
