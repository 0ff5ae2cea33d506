/*
 * Clients of this binder must expect serviceReference.get() to return null once the service has
 * been collected.
 */
package com.fenvetor.canadaradioaceh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. Clients in the same process read the service from
 * serviceReference; the weak reference lets the service be collected after it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
