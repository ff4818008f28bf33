package com.cydevia.laguarmada;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound local service hands its clients: a weak reference to the service.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may return null
     * once it is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
