/*
 * Lets a client in the same process reach the service object directly, typed as T, through
 * getService.
 */
package com.elsadex.sholawatnabi1000x;

import android.os.Binder;

/**
 * Returned by onBind: hands the bound service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T
            service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
