package fr.norvodor.sdk.utils.io;

/**
 * Told when an instance that is built asynchronously is ready, and when it goes away.
 *
 * @param <T> type of the instance
 */
public interface InstanceListener<T> {

    void onCreated(T instance);

    void onDisposed(T instance);
}
