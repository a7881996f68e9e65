package io.selvedex.sdk.event.builder;

import android.content.Context;

import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.event.manager.ConfigProvider;

/**
 * Bundles storage, context and config as public fields so they travel together.
 */
public final class ComponentHolder {
    public DataRegistry storage;
    public Context context;
    public ConfigProvider component;

    public ComponentHolder(DataRegistry storage, Context context, ConfigProvider component) {
        this.storage = storage;
        this.context = context;
        this.component = component;
    }
}
