package com.dordenor.umbulngentiaw;

import android.os.Binder;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Binder handed to clients of a service in this process (AudioService, AudioCacheService). A
 * client reads the service itself with serviceRef.get().
 *
 * @param <T> type of the service
 */
public class LocalBinder<T> extends Binder {
	/**
	 * The service. Held strongly: the binder is the clients' only path to the service.
	 */
	public final AtomicReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new AtomicReference<T>(service);
	}
}
