/*
 * A ConcurrentHashMap that calls registered listeners after puts and removals. Each listener is
 * stored under a generated key, which is returned on registration and needed to unregister.
 * Listeners run on the calling thread after the underlying change. computeIfAbsent is rejected
 * outright because it would change the map without notifying anyone.
 */
package com.dorsadex.service.machine;

import com.zallero.utils.UUIDUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ListenerConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    /**
     * Marked transient, so listener registrations are not serialized with the map's entries.
     */
    private transient Map<String, PutListener> putListeners = new ConcurrentHashMap<>();
    private transient Map<String, RemoveListener> removeListeners = new ConcurrentHashMap<>();

    public String registryPutListener(PutListener putListener) {
        String listenerKey = UUIDUtils.generateUUID();
        putListeners.put(listenerKey, putListener);
        return listenerKey;
    }

    public String registryRemoveListener(RemoveListener removeListener) {
        String listenerKey = UUIDUtils.generateUUID();
        removeListeners.put(listenerKey, removeListener);
        return listenerKey;
    }

    public void unregistryPutListener(String putListenerKey) {
        putListeners.remove(putListenerKey);
    }

    public void unregistryRemoveListener(String removeListenerKey) {
        removeListeners.remove(removeListenerKey);
    }

    @Override
    public V put(K key, V value) {
        V oldValue = super.put(key, value);
        // Listeners get the previous value, which is null for a new key, and are notified even
        // when the value did not change.
        putListeners.forEach((k, v) -> v.process(key, value, oldValue));
        return oldValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
        putListeners.forEach((k, v) -> v.process(m));
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        throw new UnsupportedOperationException("Method 'computeIfAbsent' is unsupported");
    }

    @Override
    public void clear() {
        // A snapshot is taken before clearing so that remove listeners receive the entries that
        // were dropped.
        Map<K, V> removedData = new HashMap<>(this);
        super.clear();
        removeListeners.forEach((k, v) -> v.process(removedData));
    }

    @Override
    public V remove(Object key) {
        V oldValue = super.remove(key);
        // Notifies even when the key was absent, passing a null old value.
        removeListeners.forEach((k, v) -> v.process(key, oldValue));
        return oldValue;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        V oldValue = super.putIfAbsent(key, value);
        // Notifies even when nothing was inserted; then oldValue is the existing, non-null value
        // and value was not stored.
        putListeners.forEach((k, v) -> v.process(key, value, oldValue));
        return oldValue;
    }

    @Override
    public boolean remove(Object key, Object value) {
        boolean isRemoved = super.remove(key, value);
        // Unlike remove(key), this form notifies only when the entry was actually removed, and it
        // passes the given value.
        if (isRemoved) {
            removeListeners.forEach((k, v) -> v.process(key, value));
        }
        return isRemoved;
    }

    public interface PutListener<K, V> {

        void process(K key, V value, V oldValue);

        void process(Map<? extends K, ? extends V> map);
    }

    public interface RemoveListener<K, V> {

        void process(K key, V value);

        void process(Map<? extends K, ? extends V> map);
    }


}
