/*
 * Carries a service instance inside a Binder so that an in-process client can take it back with
 * getService and call it.
 */
package com.evrofen.jhn.oke;

import android.os.Binder;

/**
 * The binder that a bound service returns from onBind, so that its client can call it directly.
 */
final class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
