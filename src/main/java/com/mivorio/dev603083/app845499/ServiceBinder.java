/*
 * The weak reference lets the service be collected while a client still holds the binder, so get()
 * can then return null.
 */
package com.mivorio.dev603083.app845499;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services return from onBind; a bound screen reads the service from it.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
