/*
 * Wraps a service in a binder; a bound client calls serviceReference.get() and gets null once the
 * service has been collected.
 */
package com.mivorio.dev137436.app239156;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by a local service's onBind. A bound screen reads the service through serviceReference.
 * The reference is weak so a binder held by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
