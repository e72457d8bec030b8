/*
 * Returned from a service's onBind so that clients in the same process can cast the binder and
 * reach the service directly.
 */
package com.valrolin.util.binder;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service hands to its clients: it holds the service itself.
 */
public class BinderStub<T extends Service> extends Binder {
	private final T service;

	public BinderStub(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
