/*
 * Keeps typed settings keyed by StorageKey in memory, backed by one JSON string stored in a
 * KeyValueStore under abx_data_registry_v1. The constructor rebuilds the map from that string.
 * putUnit adds or replaces entries by priority, notifies listeners and marks the registry dirty
 * for persistent entries. save writes the whole map back only while dirty. Getters take the read
 * lock and putUnit the write lock; each getter except getBoolean logs any failure and returns a
 * default instead of throwing.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.storage.DataType;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.storage.TypeMismatchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 데이터 보존에 필요한 자료
 */
public final class DataRegistry {
  /**
   * Listeners are called only while this is true; it starts false, so puts made before it is set
   * notify no one.
   */
  public boolean notifyEnabled = false;
  /**
   * 데이터가 변경된 경우에는 dirty bit 를 설정합니다. putUnit 에서 is_persistence 는 dirty bit 설정을 지시하는 필드입니다. 변경사항은 save 를 호출해서
   * 저장소에 반영합니다.
   */
  final KeyValueStore storage;
  private final Logger logger;
  /**
   * Each key maps to a growable list, so several listeners can watch one key; they are called in
   * the order they were added.
   */
  HashMap<StorageKey, List<DataChangeListener>> listeners;
  /**
   * Set only by persistent puts and cleared by save, so a run of non-persistent puts never leads
   * to a write.
   */
  private boolean dirty = false;
  ConcurrentHashMap<StorageKey, SettingValue> units;
  private final ReentrantReadWriteLock lock;

  public DataRegistry(KeyValueStore storage, Logger logger) {
    this.units = new ConcurrentHashMap<>();
    this.storage = storage;
    this.logger = logger;
    this.listeners = new HashMap<>();
    this.lock = new ReentrantReadWriteLock();

    // This is the same key that save writes to, so data saved earlier is restored here; a missing
    // value leaves the map empty.
    String raw = storage.get("abx_data_registry_v1");
    if (raw == null) {
      logger.logDebug(
          "DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
    } else {
      loadUnits(raw);
    }
  }

  /**
   * Expects a dataUnits array whose entries hold key, priority and is_persistence, plus src_value
   * and provider. Any parse error stops the loop and logs the raw JSON, keeping entries read
   * before the bad one.
   */
  private void loadUnits(String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      JSONArray jsonArray = jsonObject.getJSONArray("dataUnits");
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject subObject = jsonArray.getJSONObject(i);

        String originValue;
        String provider = null;
        // If either src_value or provider is missing, both stay null for this entry.
        try {
          originValue = subObject.getString("src_value");
          provider = subObject.getString("provider");
        } catch (JSONException e) {
          originValue = null;
        }

        // Entries go straight into the map, skipping putUnit's priority check, listeners and dirty
        // flag, so loading alone never causes a save.
        this.units.put(StorageKey.fromCode(subObject.getInt("key")), new SettingValue(
            StorageKey.fromCode(subObject.getInt("key")),
            originValue,
            subObject.getInt("priority"),
            provider,
            subObject.getBoolean("is_persistence")
        ));
      }
    } catch (Exception e) {
      logger.logError("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + jsonString);
    }
  }

  private String toJsonString() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONArray jsonArray = new JSONArray();
      for (SettingValue settingValue : units.values()) {
        jsonArray.put(settingValue.toJson());
      }
      jsonObject.put("dataUnits", jsonArray);
    } catch (ConcurrentModificationException e) {
      AbxLog.d("DataRegistry.toJsonString exception: " + Arrays.toString(e.getStackTrace()),
          true);
    }

    return jsonObject.toString();
  }

  /**
   * Called from putUnit, so listeners run while the write lock is held.
   */
  private void notifyListeners(SettingValue setting) {
    if (notifyEnabled) {
      List<DataChangeListener> listeners = this.listeners.get(setting.key);
      if (listeners != null) {
        for (DataChangeListener listener : listeners) {
          listener.onChange(setting);
        }
      }
    }
  }

  public final void save() {
    if (dirty) {
      // Cleared first, so a put made while the registry is serialized marks it dirty again.
      dirty = false;
      try {
        this.storage.put("abx_data_registry_v1", toJsonString());
      } catch (JSONException e) {
        this.logger.logDebug("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
      }
    }
  }

  public final void addListener(StorageKey key, DataChangeListener listener) {
    if (!this.listeners.containsKey(key)) {
      // 이후 같은 키로 리스너를 추가할 수 있도록 변경 가능한 리스트를 사용한다
      this.listeners.put(key, new ArrayList<>(Arrays.asList(listener)));
    } else {
      this.listeners.get(key).add(listener);
    }
  }

  /**
   * Returns defaultValue when the key is absent or the entry is not a STRING; the mismatch is
   * thrown only to reach the shared catch, which logs it and falls through to the default.
   */
  public final String getString(StorageKey key, String defaultValue) {
    this.lock.readLock().lock();
    try {
      SettingValue settingValue = this.units.get(key);
      if (settingValue == null) {
        return defaultValue;
      }

      if (settingValue.type != DataType.STRING) {
        throw new TypeMismatchException();
      }

      return settingValue.srcValue;
    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    } finally {
      this.lock.readLock().unlock();
    }
    return defaultValue;
  }

  public final int getInt(StorageKey key, int defaultValue) {
    this.lock.readLock().lock();
    try {
      SettingValue settingValue = this.units.get(key);
      if (settingValue == null) {
        return defaultValue;
      }

      if (settingValue.type != DataType.INT) {
        throw new TypeMismatchException();
      }

      // A stored INT whose text does not parse, such as "12a", throws here and also ends in
      // defaultValue.
      return Integer.parseInt(settingValue.srcValue);
    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    } finally {
      this.lock.readLock().unlock();
    }

    return defaultValue;
  }

  /**
   * Takes no default from the caller: an absent key, a non-DOUBLE entry or unparsable text all
   * give 0.
   */
  public final double getDouble(StorageKey key) {
    this.lock.readLock().lock();

    try {
      SettingValue settingValue = this.units.get(key);

      if (settingValue == null) {
        return 0;
      }

      if (settingValue.type != DataType.DOUBLE) {
        throw new TypeMismatchException();
      }
      return Double.parseDouble(settingValue.srcValue);
    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    } finally {
      this.lock.readLock().unlock();
    }

    return 0;
  }

  public final long getLong(StorageKey dataRegistryKey, long defaultValue) {
    this.lock.readLock().lock();

    try {
      SettingValue settingValue = this.units.get(dataRegistryKey);
      if (settingValue == null) {
        return defaultValue;
      }
      // Conversion is left to SettingValue; any exception it throws is logged and defaultValue is
      // returned.
      return settingValue.asLong();

    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    } finally {
      this.lock.readLock().unlock();
    }

    return defaultValue;
  }

  /**
   * Returns false both for an absent key and for a failed conversion, so callers cannot tell these
   * apart from a stored false.
   */
  public final boolean getFlag(StorageKey key) {
    this.lock.readLock().lock();

    try {
      SettingValue setting = units.get(key);
      if (setting == null) {
        return false;
      }
      return setting.asBoolean();
    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    } finally {
      this.lock.readLock().unlock();
    }

    return false;
  }

  /**
   * Takes no lock. Returns null when the key is missing or asBoolean throws TypeMismatchException,
   * so null means the value is unknown.
   */
  public final Boolean getBoolean(StorageKey dataRegistryKey) {
    try {
      if (!this.units.containsKey(dataRegistryKey)) {
        throw new KeyNotFoundException();
      }
      SettingValue settingValue = this.units.get(dataRegistryKey);
      return settingValue.asBoolean();
    } catch (TypeMismatchException e) {
      AbxLog.e("Invalid type casting of dataRegistryKey " + dataRegistryKey.name(), true);
    } catch (KeyNotFoundException e) {
      AbxLog.e("Cannot find dataRegistryKey " + dataRegistryKey.name(), true);
    }

    return null;
  }

  /**
   * A new entry replaces the stored one only when its priority is equal or higher. With a stored
   * priority of 5, a put at 3 is ignored and a put at 5 replaces it. A rejected put changes
   * nothing and notifies no one.
   */
  public final void putUnit(SettingValue unit) {
    lock.writeLock().lock();
    try {
      if (unit == null || unit.key == null) {
        return;
      }

      SettingValue former = this.units.get(unit.key);

      if (former == null || unit.priority >= former.priority) {
        this.units.put(unit.key, unit);
        this.notifyListeners(unit);
        // OR-ing keeps an earlier pending write: a non-persistent put after a persistent one
        // leaves dirty true.
        this.dirty |= unit.isPersistence;
      }
    } finally {
      lock.writeLock().unlock();
    }
  }
}
