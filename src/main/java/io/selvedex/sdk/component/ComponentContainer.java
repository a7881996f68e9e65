/*
 * Service locator for the SDK: it holds the Android context and supplies each shared component
 * through a LazySupplier that wraps one of its private create methods. The create methods reach
 * their own dependencies through the same getters, so asking for the event queue pulls in the
 * package queue, the EventSender request handler, the data registry, the SharedPrefsStore
 * key-value store and the context in turn. Ten holders are assigned when the container is
 * constructed and live as long as it does. The session and event-queue holders exist only between
 * initComponents and releaseComponents. Most create methods end at getContext, so setContext must
 * come first.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.configuration.SdkContext;
import io.selvedex.sdk.component.session.DailyFirstOpenManager;
import io.selvedex.sdk.component.session.EventNotifier;
import io.selvedex.sdk.component.session.InstallInfoCollector;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.core.data.ConfigStore;
import io.selvedex.sdk.core.data.DefaultEventFilter;
import io.selvedex.sdk.core.data.UserDataStore;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.datasync.InAppMessageManager;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;
import io.selvedex.sdk.domain.ActivityTracker;

public final class ComponentContainer implements ComponentProvider {
	/**
	 * Set only through setContext; getContext refuses to hand out null.
	 */
	private Context context;
	private SdkContext configuration;

	/**
	 * These seven holders are null until initComponents assigns them, and releaseComponents nulls
	 * them again, so their getters only work in between those two calls.
	 */
	private LazySupplier<UserPropertyStore> userPropertyStoreHolder;
	private LazySupplier<DeeplinkValidator> deeplinkValidatorHolder;
	private LazySupplier<SessionManager> sessionManagerHolder;
	private LazySupplier<EventNotifier> eventNotifierHolder;
	private LazySupplier<V1Migrator> v1MigratorHolder;
	private LazySupplier<EventPackageQueue> packageQueueHolder;
	private LazySupplier<EventQueue> queueHolder;

	/**
	 * The holders from here down are assigned when the container is constructed and are not
	 * touched by initComponents or releaseComponents. The logger factory is static and needs no
	 * context, which lets getLogger work before setContext.
	 */
	private LazySupplier<Logger> loggerHolder = LazySupplier.of(ComponentContainer::createDefaultLogger);
	private LazySupplier<KeyValueStore> keyValueStoreHolder = LazySupplier.of(this::createKeyValueStore);
	private LazySupplier<DataRegistry> dataRegistryHolder = LazySupplier.of(this::createDataRegistry);
	private LazySupplier<ActivityTracker> activityTrackerHolder = LazySupplier.of(this::createActivityTracker);
	private LazySupplier<ConfigStore> configStoreHolder = LazySupplier.of(this::createConfigStore);
	private LazySupplier<UserDataStore> userDataStoreHolder = LazySupplier.of(this::createUserDataStore);
	private LazySupplier<RequestHandler> requestHandlerHolder = LazySupplier.of(this::createRequestHandler);
	private LazySupplier<InstallInfoCollector> installInfoCollectorHolder = LazySupplier.of(this::createInstallInfoCollector);
	private LazySupplier<DailyFirstOpenManager> dailyFirstOpenManagerHolder = LazySupplier.of(this::createDailyFirstOpenManager);
	private LazySupplier<LegacyDbHelper> legacyDbHolder = LazySupplier.of(this::createLegacyDb);

	private static Logger createDefaultLogger() {
		return new DefaultLogger();
	}

	private KeyValueStore createKeyValueStore() throws ComponentException {
		return new SharedPrefsStore(getContext());
	}

	private DataRegistry createDataRegistry() throws ComponentException {
		return new DataRegistry(getKeyValueStore(), getLogger());
	}

	/**
	 * Hands the tracker the whole container rather than single dependencies, so it needs no
	 * context at construction.
	 */
	private ActivityTracker createActivityTracker() {
		return new InAppMessageManager(this);
	}

	private ConfigStore createConfigStore() throws ComponentException {
		return new ConfigStore(getDataRegistry(), getContext());
	}

	private UserDataStore createUserDataStore() throws ComponentException {
		return new UserDataStore(getDataRegistry(), getContext());
	}

	/**
	 * The request handler is an EventSender, which EventPackageQueue uses to send each package.
	 */
	private RequestHandler createRequestHandler() throws ComponentException {
		return new EventSender(getDataRegistry(), getContext(), getConfigStore());
	}

	private DailyFirstOpenManager createDailyFirstOpenManager() throws ComponentException {
		return new DailyFirstOpenManager(getDataRegistry(), getActivityTracker());
	}

	private InstallInfoCollector createInstallInfoCollector() throws ComponentException {
		return new InstallInfoCollector(getDataRegistry(), getContext());
	}

	private LegacyDbHelper createLegacyDb() throws ComponentException {
		return LegacyDbHelper.open(getContext());
	}

	private UserPropertyStore createUserPropertyStore() throws ComponentException {
		return new UserPropertyStore(getKeyValueStore(), getLogger(), getDataRegistry());
	}

	private DeeplinkValidator createDeeplinkValidator() throws ComponentException {
		return new DeeplinkValidator(getDataRegistry());
	}

	/**
	 * Reads installInfoCollectorHolder and v1MigratorHolder directly because they have no getters.
	 * v1MigratorHolder is assigned in initComponents, so this works only after that call.
	 */
	private SessionManager createSessionManager() throws ComponentException {
		return new SessionManager(
				getDataRegistry(),
				installInfoCollectorHolder.get(),
				getActivityTracker(),
				getDeeplinkValidator(),
				v1MigratorHolder.get()
		);
	}

	private EventNotifier createEventNotifier() throws ComponentException {
		return new EventNotifier(getDataRegistry(), getDeeplinkValidator());
	}

	/**
	 * Building the migrator also opens the legacy database helper and builds the package queue, so
	 * the first session manager request can create both.
	 */
	private V1Migrator createV1Migrator() throws ComponentException {
		return new V1Migrator(
				getDataRegistry(),
				getUserPropertyStore(),
				legacyDbHolder.get(),
				getPackageQueue()
		);
	}

	private EventPackageQueue createPackageQueue() throws ComponentException {
		return new EventPackageQueue(
				requestHandlerHolder.get(),
				getDataRegistry()
		);
	}

	private EventQueue createEventQueue() throws ComponentException {
		return new EventQueue(getPackageQueue(), new DefaultEventFilter());
	}

	@Override
	public Context getContext() throws ComponentException {
		// A missing context becomes a ComponentException that surfaces through every getter whose
		// create chain reaches here.
		if (context == null) {
			throw new ComponentException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
		}
		return this.context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setConfiguration(SdkContext config) {
		this.configuration = config;
	}

	@Override
	public UserPropertyStore getUserPropertyStore() throws ComponentException {
		return userPropertyStoreHolder.get();
	}

	@Override
	public SessionManager getSessionManager() throws ComponentException {
		return sessionManagerHolder.get();
	}

	@Override
	public EventNotifier getEventNotifier() throws ComponentException {
		return eventNotifierHolder.get();
	}

	@Override
	public Logger getLogger() {
		// Falls back to a fresh DefaultLogger when the holder throws, so this getter never throws
		// ComponentException and callers can log even when setup failed.
		Logger logger;
		try {
			logger = loggerHolder.get();
		} catch (ComponentException e) {
			logger = new DefaultLogger();
		}
		return logger;
	}

	@Override
	public DataRegistry getDataRegistry() throws ComponentException {
		return dataRegistryHolder.get();
	}

	@Override
	public ConfigStore getConfigStore() throws ComponentException {
		return configStoreHolder.get();
	}

	@Override
	public UserDataStore getUserDataStore() throws ComponentException {
		return userDataStoreHolder.get();
	}

	@Override
	public ActivityTracker getActivityTracker() throws ComponentException {
		return activityTrackerHolder.get();
	}

	@Override
	public EventQueue getEventQueue() throws ComponentException {
		return queueHolder.get();
	}

	@Override
	public DailyFirstOpenManager getDailyFirstOpenManager() throws ComponentException {
		return dailyFirstOpenManagerHolder.get();
	}

	private KeyValueStore getKeyValueStore() throws ComponentException {
		return keyValueStoreHolder.get();
	}

	private DeeplinkValidator getDeeplinkValidator() throws ComponentException {
		return deeplinkValidatorHolder.get();
	}

	private EventPackageQueue getPackageQueue() throws ComponentException {
		return packageQueueHolder.get();
	}

	/**
	 * Must run before getUserPropertyStore, getSessionManager, getEventNotifier or getEventQueue.
	 * Calling it again replaces the holders, so later gets go through new suppliers.
	 */
	@Override
	public void initComponents() {
		userPropertyStoreHolder = LazySupplier.of(this::createUserPropertyStore);
		deeplinkValidatorHolder = LazySupplier.of(this::createDeeplinkValidator);
		sessionManagerHolder = LazySupplier.of(this::createSessionManager);
		eventNotifierHolder = LazySupplier.of(this::createEventNotifier);
		v1MigratorHolder = LazySupplier.of(this::createV1Migrator);
		packageQueueHolder = LazySupplier.of(this::createPackageQueue);
		queueHolder = LazySupplier.of(this::createEventQueue);
	}

	@Override
	public void releaseComponents() {
		// Cancels the shared cancellable group first. UploadScheduler registers itself there, so
		// this stops the upload timer before the queues are dropped.
		CancellableGroupHolder.getInstance().cancel();
		// Only the seven session-scoped holders are cleared. The ten built with the container are
		// left as they are.
		userPropertyStoreHolder = null;
		deeplinkValidatorHolder = null;
		sessionManagerHolder = null;
		eventNotifierHolder = null;
		v1MigratorHolder = null;
		packageQueueHolder = null;
		queueHolder = null;
	}

}
