package com.brirenex.lgudjsiulkentrungofln;

import android.os.Binder;

/**
 * Hands a local service to the components that bind it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(T service)
    {
        this.service = service;
    }

    T getService()
    {
        return service;
    }
}
