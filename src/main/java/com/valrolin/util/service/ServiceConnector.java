/*
 * A ServiceConnection for in-process services whose onBind returns a BinderStub. bind starts and
 * binds the service, the connection callbacks unwrap the stub, and unbind lets it go. Context and
 * listener are held until release, so unbind must come before release.
 */
package com.valrolin.util.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valrolin.util.binder.BinderStub;

/**
 * Starts a local service and binds to it, then hands the service object to the listener.
 */
public class ServiceConnector<T extends Service> implements ServiceConnection {

	public interface ServiceListener<T extends Service> {
		void onServiceConnected(ComponentName name, T service);

		void onServiceDisconnected(ComponentName name);
	}

	private Context context;
	private ServiceListener<T> listener;
	private boolean bound;

	public ServiceConnector(Context context, ServiceListener<T> listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The service is started as well as bound, so that it goes on when its clients unbind.
	 */
	public void bind(Class<? extends Service> serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		context.startService(intent);
		// bound keeps bindService's result, so unbind only undoes a binding that was actually
		// made; the started service keeps running after unbinding.
		bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		if (bound) {
			// Cleared first, so a second unbind does nothing.
			bound = false;
			context.unbindService(this);
		}
	}

	public void release() {
		context = null;
		listener = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast is unchecked: a binder that is not a BinderStub throws ClassCastException, and
		// T itself is never checked.
		if (listener != null) listener.onServiceConnected(name, ((BinderStub<T>) binder).getService());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (listener != null) listener.onServiceDisconnected(name);
	}
}
