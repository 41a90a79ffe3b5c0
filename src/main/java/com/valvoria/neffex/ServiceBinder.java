/*
 * Lets an in-process client that binds reach the service object directly, with no IPC interface.
 */
package com.valvoria.neffex;

import android.os.Binder;

/**
 * Binder through which a bound client gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
