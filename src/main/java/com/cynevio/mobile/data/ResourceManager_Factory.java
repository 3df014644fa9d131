/*
 * Supplies ResourceManager to Dagger, building a new instance on each get() through its single
 * enum constant.
 */
package com.cynevio.mobile.data;

import dagger.internal.Factory;

public enum  ResourceManager_Factory implements Factory<ResourceManager> {
    INSTANCE;

    @Override public ResourceManager get() {
        return new ResourceManager();
    }

    public static Factory<ResourceManager> create() {
        return INSTANCE;
    }
}
