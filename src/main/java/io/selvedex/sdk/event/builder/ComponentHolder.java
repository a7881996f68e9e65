/*
 * Plain holder that bundles, in public mutable fields, the same registry, context and config store
 * that CommonInfoBuilder takes.
 */
package io.selvedex.sdk.event.builder;

import android.content.Context;

import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.core.data.ConfigStore;

public final class ComponentHolder {
    public DataRegistry storage;
    public Context context;
    public ConfigStore component;

    public ComponentHolder(DataRegistry storage, Context context, ConfigStore component) {
        this.storage = storage;
        this.context = context;
        this.component = component;
    }
}
