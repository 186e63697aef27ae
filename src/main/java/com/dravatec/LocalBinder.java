/*
 * Lets a client bound in the same process reach the service object directly, with no inter-process
 * call.
 */
package com.dravatec;

import android.os.Binder;

/**
 * Binder returned to clients bound in the same process; gives them the service itself.
 */
public class LocalBinder<S> extends Binder
{
    private final S service;

    public LocalBinder(S service)
    {
        this.service = service;
    }

    public S getService()
    {
        return service;
    }
}
