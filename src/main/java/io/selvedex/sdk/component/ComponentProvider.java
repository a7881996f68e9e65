/*
 * Contract for the component container. Callers set the Android context and configuration, fetch
 * shared SDK components through the getters, and bracket the session and event-queue components
 * with initComponents and releaseComponents.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.session.DailyFirstOpenManager;
import io.selvedex.sdk.component.session.EventNotifier;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.configuration.SdkContext;
import io.selvedex.sdk.core.data.ConfigStore;
import io.selvedex.sdk.core.data.UserDataStore;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.ActivityTracker;

public interface ComponentProvider {
	/* Context */
	Context getContext() throws ComponentException;

	/**
	 * Must be called before any getter that throws ComponentException, because in
	 * ComponentContainer most components are built from the context.
	 */
	void setContext(Context context);

	/* Configuration */
	void setConfiguration(SdkContext configuration);

	UserPropertyStore getUserPropertyStore() throws ComponentException;

	SessionManager getSessionManager() throws ComponentException;

	EventNotifier getEventNotifier() throws ComponentException;

	/**
	 * Declared without ComponentException, so an implementation must return a logger even when it
	 * cannot build its own.
	 */
	Logger getLogger();

	DataRegistry getDataRegistry() throws ComponentException;

	ConfigStore getConfigStore() throws ComponentException;

	UserDataStore getUserDataStore() throws ComponentException;

	ActivityTracker getActivityTracker() throws ComponentException;

	EventQueue getEventQueue() throws ComponentException;

	DailyFirstOpenManager getDailyFirstOpenManager() throws ComponentException;

	/* Lifecycle */
	void initComponents();

	/**
	 * In ComponentContainer this also cancels the upload timer.
	 */
	void releaseComponents();
}
