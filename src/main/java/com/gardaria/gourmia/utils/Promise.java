package com.gardaria.gourmia.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that arrives later: resolve or reject it once, from any thread; a second resolve or
 * reject is ignored. The then and error listeners always run on the main thread, also when they
 * are added after the value came. then returns a new Promise for the listener's result; when the
 * listener returns a Promise, the next then waits for that one. A rejection skips the then
 * listeners and reaches the error listeners further down the chain.
 */
public class Promise {

    public interface OnSuccessListener {
        Object onSuccess(Object data);
    }

    public interface OnErrorListener {
        void onError(Object error);
    }

    private boolean settled;
    private boolean rejected;
    private Object value;
    private final List<Runnable> pending = new ArrayList<>();

    public Promise then(final OnSuccessListener listener) {
        final Promise next = new Promise();
        onSettled(new Runnable() {
            @Override
            public void run() {
                if (rejected) {
                    next.reject(value);
                    return;
                }
                Object result = listener.onSuccess(value);
                if (result instanceof Promise) {
                    ((Promise) result).pipeTo(next);
                } else {
                    next.resolve(result);
                }
            }
        });
        return next;
    }

    public Promise error(final OnErrorListener listener) {
        onSettled(new Runnable() {
            @Override
            public void run() {
                if (rejected) {
                    listener.onError(value);
                }
            }
        });
        return this;
    }

    /** Returns this Promise, so a then listener can hand it on with {@code return p.resolve(x)}. */
    public Object resolve(Object data) {
        settle(false, data);
        return this;
    }

    public void reject(Object error) {
        settle(true, error);
    }

    private void pipeTo(final Promise next) {
        onSettled(new Runnable() {
            @Override
            public void run() {
                if (rejected) {
                    next.reject(value);
                } else {
                    next.resolve(value);
                }
            }
        });
    }

    private void settle(boolean isError, Object data) {
        List<Runnable> listeners;
        synchronized (this) {
            if (settled) {
                return;
            }
            settled = true;
            rejected = isError;
            value = data;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) {
            post(listener);
        }
    }

    private void onSettled(Runnable listener) {
        synchronized (this) {
            if (!settled) {
                pending.add(listener);
                return;
            }
        }
        post(listener);
    }

    private static void post(Runnable listener) {
        new Handler(Looper.getMainLooper()).post(listener);
    }
}
