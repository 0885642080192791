package com.privator.ali_bnmhmd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. The client reads the service from serviceRef; the
 * weak reference lets a destroyed service be collected while a client still holds the binder.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
