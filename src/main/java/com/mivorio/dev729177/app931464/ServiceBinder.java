package com.mivorio.dev729177.app931464;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a local service returns from onBind: it hands the service itself to the client.
 * @param <T> The service class.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The service; get() is null once the service is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly, so a client keeping this binder does not keep the service alive.
        serviceRef = new WeakReference<>(service);
    }
}
