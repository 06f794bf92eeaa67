package com.mitetro.murottal30juz;

import android.os.Binder;

/**
 * Hands a bound client the service instance itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * The object itself is handed over, so this serves clients in the same process.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
