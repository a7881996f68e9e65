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

/**
 * Builds the SDK components on demand and wires their dependencies. Any component that needs a
 * Context throws ComponentException until setContext has been called.
 */
public final class ComponentContainer implements ComponentProvider {
	private Context context;
	private SdkContext configuration;

	/**
	 * These seven holders are assigned only in initComponents and set back to null in
	 * releaseComponents, so their getters need initComponents to run first.
	 */
	private LazySupplier<UserPropertyStore> eventQueueHolder;
	private LazySupplier<DeeplinkValidator> preferenceHolder;
	private LazySupplier<SessionManager> sendComponentHolder;
	private LazySupplier<EventNotifier> sendHolder;
	private LazySupplier<V1Migrator> packageHolder;
	private LazySupplier<EventPackageQueue> packageQueueHolder;
	private LazySupplier<EventQueue> queueHolder;

	/**
	 * These holders are created with the container and are kept through releaseComponents.
	 */
	private LazySupplier<Logger> loggerHolder = LazySupplier.of(ComponentContainer::createDefaultLogger);
	private LazySupplier<KeyValueStore> eventSenderHolder = LazySupplier.of(this::createEventDao);
	private LazySupplier<DataRegistry> eventHttpClientHolder = LazySupplier.of(this::createEventHttpClient);
	private LazySupplier<ActivityTracker> eventDispatcherHolder = LazySupplier.of(this::createEventDispatcher);
	private LazySupplier<ConfigStore> requestStoreHolder = LazySupplier.of(this::createRequestStore);
	private LazySupplier<UserDataStore> requestServiceHolder = LazySupplier.of(this::createRequestService);
	private LazySupplier<RequestHandler> schedulerHolder = LazySupplier.of(this::createSchedulerHolder);
	private LazySupplier<InstallInfoCollector> componentHolder = LazySupplier.of(this::createRequestSupplier);
	private LazySupplier<DailyFirstOpenManager> sdkHolder = LazySupplier.of(this::createInstallReferrer);
	private LazySupplier<LegacyDbHelper> storageHolder = LazySupplier.of(this::createSdkStorage);

	private static Logger createDefaultLogger() {
		return new DefaultLogger();
	}

	private KeyValueStore createEventDao() throws ComponentException {
		return new SharedPrefsStore(getContext());
	}

	private DataRegistry createEventHttpClient() throws ComponentException {
		return new DataRegistry(createEventSenderSupplier(), getLogger());
	}

	/**
	 * The tracker receives the container itself and reaches other components through it.
	 */
	private ActivityTracker createEventDispatcher() {
		return new InAppMessageManager(this);
	}

	private ConfigStore createRequestStore() throws ComponentException {
		return new ConfigStore(getEventHttpClient(), getContext());
	}

	private UserDataStore createRequestService() throws ComponentException {
		return new UserDataStore(getEventHttpClient(), getContext());
	}

	private RequestHandler createSchedulerHolder() throws ComponentException {
		return new EventSender(getEventHttpClient(), getContext(), getRequestStore());
	}

	private DailyFirstOpenManager createInstallReferrer() throws ComponentException {
		return new DailyFirstOpenManager(getEventHttpClient(), getEventDispatcher());
	}

	private InstallInfoCollector createRequestSupplier() throws ComponentException {
		return new InstallInfoCollector(getEventHttpClient(), getContext());
	}

	private LegacyDbHelper createSdkStorage() throws ComponentException {
		return LegacyDbHelper.open(getContext());
	}

	private UserPropertyStore createEventQueueSupplier() throws ComponentException {
		return new UserPropertyStore(createEventSenderSupplier(), getLogger(), getEventHttpClient());
	}

	private DeeplinkValidator createPreferenceStore() throws ComponentException {
		return new DeeplinkValidator(getEventHttpClient());
	}

	/**
	 * Needs the install info collector and the V1Migrator. Building the migrator in turn builds
	 * the package queue and the event sender.
	 */
	private SessionManager createSendService() throws ComponentException {
		return new SessionManager(
				getEventHttpClient(),
				componentHolder.get(),
				getEventDispatcher(),
				createPreferenceService(),
				packageHolder.get()
		);
	}

	private EventNotifier createSendComponent() throws ComponentException {
		return new EventNotifier(getEventHttpClient(), createPreferenceService());
	}

	/**
	 * Shares the package queue with EventQueue through packageQueueHolder.
	 */
	private V1Migrator createUploadConfig() throws ComponentException {
		return new V1Migrator(
				getEventHttpClient(),
				getUploadConfig(),
				storageHolder.get(),
				createPackageStore()
		);
	}

	/**
	 * The package queue restores persisted packages in its constructor, so building it reads
	 * storage.
	 */
	private EventPackageQueue createPackageQueue() throws ComponentException {
		return new EventPackageQueue(
				schedulerHolder.get(),
				getEventHttpClient()
		);
	}

	/**
	 * Every EventQueue built here registers itself with the shared UploadScheduler when it is
	 * constructed.
	 */
	private EventQueue createEventQueue() throws ComponentException {
		return new EventQueue(createPackageStore(), new DefaultEventFilter());
	}

	@Override
	public Context getContext() throws ComponentException {
		// Throwing here makes every create method that needs a context fail with a
		// ComponentException.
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
	public UserPropertyStore getUploadConfig() throws ComponentException {
		return eventQueueHolder.get();
	}

	@Override
	public SessionManager getSendComponent() throws ComponentException {
		return sendComponentHolder.get();
	}

	@Override
	public EventNotifier getSendService() throws ComponentException {
		return sendHolder.get();
	}

	/**
	 * Never throws. If the logger holder fails, a fresh DefaultLogger is returned.
	 */
	@Override
	public Logger getLogger() {
		Logger logger;
		try {
			logger = loggerHolder.get();
		} catch (ComponentException e) {
			logger = new DefaultLogger();
		}
		return logger;
	}

	@Override
	public DataRegistry getEventHttpClient() throws ComponentException {
		return eventHttpClientHolder.get();
	}

	@Override
	public ConfigStore getRequestStore() throws ComponentException {
		return requestStoreHolder.get();
	}

	@Override
	public UserDataStore getRequestService() throws ComponentException {
		return requestServiceHolder.get();
	}

	@Override
	public ActivityTracker getEventDispatcher() throws ComponentException {
		return eventDispatcherHolder.get();
	}

	@Override
	public EventQueue getEventQueue() throws ComponentException {
		return queueHolder.get();
	}

	@Override
	public DailyFirstOpenManager getInstallReferrer() throws ComponentException {
		return sdkHolder.get();
	}

	/**
	 * Despite the create prefix, these three return the holder's instance.
	 */
	private KeyValueStore createEventSenderSupplier() throws ComponentException {
		return eventSenderHolder.get();
	}

	private DeeplinkValidator createPreferenceService() throws ComponentException {
		return preferenceHolder.get();
	}

	private EventPackageQueue createPackageStore() throws ComponentException {
		return packageQueueHolder.get();
	}

	/**
	 * Must run before getUploadConfig, getSendComponent, getSendService or getEventQueue. Calling
	 * it again replaces the holders, so later gets go through new suppliers.
	 */
	@Override
	public void initComponents() {
		eventQueueHolder = LazySupplier.of(this::createEventQueueSupplier);
		preferenceHolder = LazySupplier.of(this::createPreferenceStore);
		sendComponentHolder = LazySupplier.of(this::createSendService);
		sendHolder = LazySupplier.of(this::createSendComponent);
		packageHolder = LazySupplier.of(this::createUploadConfig);
		packageQueueHolder = LazySupplier.of(this::createPackageQueue);
		queueHolder = LazySupplier.of(this::createEventQueue);
	}

	@Override
	public void releaseComponents() {
		// Cancels every registered Cancellable first. UploadScheduler registers itself there, so
		// its timer stops.
		CancellableGroupHolder.getInstance().cancel();
		// The context and the holders created at construction are kept.
		eventQueueHolder = null;
		preferenceHolder = null;
		sendComponentHolder = null;
		sendHolder = null;
		packageHolder = null;
		packageQueueHolder = null;
		queueHolder = null;
	}

}
