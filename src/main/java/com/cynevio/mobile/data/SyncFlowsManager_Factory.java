/*
 * Dagger factory for SyncFlowsManager, held as a single enum constant; each get() call constructs
 * a new manager.
 */
package com.cynevio.mobile.data;

import dagger.internal.Factory;

public enum SyncFlowsManager_Factory implements Factory<SyncFlowsManager> {
  INSTANCE;

  @Override
  public SyncFlowsManager get() {
    return new SyncFlowsManager();
  }

  public static Factory<SyncFlowsManager> create() {
    return INSTANCE;
  }
}
