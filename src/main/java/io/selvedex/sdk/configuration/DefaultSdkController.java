/*
 * Runs SDK start-up in initialize and reports the outcome through a ResultListener. It sets the
 * context on the component provider, validates both keys, and saves them to the data registry. It
 * then loads the pause flags into the shared AppState singleton, starts the tracker session and
 * runs ShutdownAction. A paused or all-stopped SDK stops there; otherwise GDPR flags are loaded
 * and the two data providers are initialized. On each normal return the callback gets exactly one
 * onFailure or onSuccess. Registry steps are skipped when safeGet yields no registry, and the
 * AppState flags then keep whatever values they already held.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.provider.DataProvider;
import io.selvedex.sdk.core.provider.ProviderListener;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentException;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.component.SafeCall;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.exception.DomainException;
import io.selvedex.sdk.domain.action.ShutdownAction;
import io.selvedex.sdk.domain.action.StartHolder;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DefaultSdkController implements SdkContext {

    /**
     * Supplies the context holder, the data registry and the user data and config stores that
     * initialize works with.
     */
    private ComponentProvider components;
    /**
     * Tracker handed to StartHolder and ShutdownAction during initialize.
     */
    private ActivityTracker domain;

    public DefaultSdkController(ComponentProvider components, ActivityTracker domain) {
        this.components = components;
        this.domain = domain;
        // Runs at construction, so initComponents has already happened by the time initialize is
        // called.
        components.initComponents();
    }

    @Override
    public void onEventHandled() {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        throw new DomainException();
    }

    @Override
    public void onDeeplink(Activity activity) {
        throw new DomainException();
    }

    @Override
    public void restart(String userId, ResultListener callback) {
        callback.onFailure(null);
        throw new DomainException();
    }

    @Override
    public void delete(String userId, ResultListener callback) {
        callback.onFailure(null);
        throw new DomainException();
    }

    @Override
    public void onPause() {
        throw new DomainException();
    }

    @Override
    public void onUserEventRecorded(PropertyUpdates updates) {

    }

    @Override
    public void onEventRecorded(Event event) {

    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(PropertyUpdates updates) {
        return null;
    }

    @Override
    public void putDataRegistry(SettingValue settingData) {
        throw new DomainException();
    }

    @Override
    public void onNewIntent(Intent intent) {
        throw new DomainException();
    }

    @Override
    public void initialize(Context context, String appKey, String secretKey, ResultListener callback) {

        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.1.2.5", true);

        if (this.components == null) {
            callback.onFailure("InitializngABXContext.initialize is called before startcontroller");
            return;
        }

        //Context를 설정합니다.
        this.components.setContext(context);

        //앱키와 시크릿키가 유효한지 확인합니다.
        boolean isAppKeyValid = true;

        // The check stops at the first bad key. For example, a 21-character appKey logs only the
        // appKey error and secretKey is not examined. Either way initialize fails before any
        // registry write, but the context set above stays set.
        if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            isAppKeyValid = false;
        } else if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            isAppKeyValid = false;
        }

        if (isAppKeyValid) {
            AbxLog.d("Both AppKey and SecretKey are valid", true);
            // Credentials are written only when safeGet yields a registry; with none, initialize
            // carries on without saving them.
            SafeCall.safeGet(this.components::getDataRegistry).ifPresent(dataStore -> storeCredentials(appKey, secretKey, dataStore));
        } else {
            callback.onFailure("Error occurred while processing appKey / secretKey.");
            return;
        }

        // 저장된 Pause Status를 불러옵니다.
        SafeCall.safeGet(this.components::getDataRegistry).ifPresent(DefaultSdkController::applyPauseStatus);

        // start and shutdown run even when Selvedex is paused, because the pause check comes after
        // them.
        new StartHolder(this.domain).domain.startSession();
        // Runs in the same call right after startSession, before the pause flags are checked.
        new ShutdownAction(this.domain).execute();

        // Reads the flags that applyPauseStatus just loaded. A paused or all-stopped SDK reports
        // failure and skips GDPR loading and provider init.
        if (AppState.getInstance().paused.get() || AppState.getInstance().allStopped.get()) {
            // When both flags are set the pause message wins: paused=true with allStopped=true
            // reports "Selvedex Pause".
            callback.onFailure(AppState.getInstance().paused.get() ? "Selvedex Pause" : "Selvedex All Stop");
            return;
        }

        // GDPR Status를 불러옵니다.
        SafeCall.safeGet(this.components::getDataRegistry).ifPresent(DefaultSdkController::applyGdprStatus);

        //컴포넌트를 초기화합니다.
        // initializeComponents returns false only when a ComponentException was caught.
        if (!initializeComponents()) {
            // By this point the GDPR flags are already in AppState even though initialization
            // fails.
            callback.onFailure("Error occurred while initializing data providers");
            return;
        }

        // Reached only after the key check, the pause gate and provider init have all passed.
        callback.onSuccess("Result of initializing Selvedex SDK : Success");
    }


    /**
     * Stages both keys and then calls save once, so the two values are persisted together after
     * the second putUnit.
     */
    private static void storeCredentials(String appKey, String secretKey, DataRegistry dataStore) {

        //앱키와 시크릿키를 입력합니다.
        dataStore.putUnit(new SettingValue(StorageKey.STRING_APPKEY, appKey, 5, "Initializing", false));
        dataStore.putUnit(
                new SettingValue
                        (StorageKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));

        dataStore.save();

    }


    /**
     * Only a stored 1 gives true, so a missing key (default 0) or a value such as 2 gives false.
     * getAndSet overwrites any earlier flag value and its return value is ignored.
     */
    private static void applyGdprStatus(DataRegistry dataStore) {
        AppState appStateData = AppState.getInstance();

        appStateData.forgetMe.getAndSet(dataStore.getLong(StorageKey.LONG_GDPR_FORGETME, 0) == 1);
        appStateData.gdprForgetMeSynced.getAndSet(dataStore.getLong(StorageKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0) == 1);

        AbxLog.d("SDK GDPR Status :: is_gdpr_forget_me = " + appStateData.forgetMe.get() + ", is_gdpr_forget_me_sync = " + appStateData.gdprForgetMeSynced.get(), true);
    }


    /**
     * Same 1-means-true rule as applyGdprStatus, applied to the pause and all-stop flags that
     * initialize checks right after start and shutdown.
     */
    private static void applyPauseStatus(DataRegistry dataStore) {

        AppState appStateData = AppState.getInstance();

        appStateData.paused.getAndSet(dataStore.getLong(StorageKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0) == 1);
        appStateData.allStopped.getAndSet(dataStore.getLong(StorageKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0) == 1);

        AbxLog.d("selvedex pause = " + appStateData.paused.get() + ", selvedex stop = " + appStateData.allStopped.get(), true);
    }


    /**
     * Collects the user data store and then the config store, calls init on each, and registers a
     * listener that only logs the provider class on onInitialized. A ComponentException from
     * either getter or any init becomes false; other exceptions pass through to initialize.
     */
    private boolean initializeComponents() {

        try {
            AtomicBoolean result = new AtomicBoolean(true);
            ArrayList<DataProvider> dataProviders = new ArrayList<>();

            dataProviders.add(this.components.getUserDataStore());
            dataProviders.add(this.components.getConfigStore());

            // Every provider is initialized before any listener is attached; if the first init
            // throws, the second provider is never initialized.
            for (DataProvider dataProvider : dataProviders) {
                dataProvider.init();
            }

            for (DataProvider provider : dataProviders) {
                provider.addListener(new ProviderListener() {
                    @Override
                    public void onInitialized() {
                        AbxLog.d("프로바이더 초기화에 성공했습니다.-" + provider.getClass().getName(), true);
                    }
                });
            }

            return result.get();

        } catch (ComponentException e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
            return false;
        }
    }
}
