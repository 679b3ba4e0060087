/*
 * A singleton event channel for tab navigation. navigateTo posts a NavigationEvent to one shared
 * LiveData, and handlers passed to subscribe receive it while their owner is active. Each value
 * set is passed to at most one handler, because a shared pending flag is cleared by the first
 * observer that sees it. Observers added later, or restarted ones, get no replay of an old value.
 */
package com.caltavik.hydroone.ui.utils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NavigationManager {
    private static volatile NavigationManager instance;
    private WrapperLiveData listener = new WrapperLiveData();

    private NavigationManager() {
    }

    /**
     * Double-checked locking. The volatile field makes the created instance visible to other
     * threads.
     */
    public static NavigationManager getInstance() {
        if (instance == null) {
            synchronized (NavigationManager.class) {
                if (instance == null) {
                    instance = new NavigationManager();
                }
            }
        }

        return instance;
    }

    public void subscribe(LifecycleOwner owner, NavigationChangedHandler handler) {
        listener.observe(owner, new Observer<NavigationEvent>() {
            @Override
            public void onChanged(NavigationEvent navigationEvent) {
                handler.onNavigationChanged(navigationEvent);
            }
        });
    }

    /**
     * postValue may be called from any thread; it reaches setValue on the main thread, which
     * raises the pending flag. If several posts arrive before the main thread runs, only the last
     * one is delivered.
     */
    public void navigateTo(int navigationCode) {
        listener.postValue(new NavigationEvent(navigationCode));
    }

    private class WrapperLiveData extends MutableLiveData<NavigationEvent> {
        private final AtomicBoolean pending = new AtomicBoolean(false);

        @MainThread
        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super NavigationEvent> observer) {
            super.observe(owner, new Observer<NavigationEvent>() {
                @Override
                public void onChanged(NavigationEvent navigationEvent) {
                    // compareAndSet lets exactly one observer take a pending value. The others
                    // skip it.
                    if (pending.compareAndSet(true, false)) {
                        observer.onChanged(navigationEvent);
                    }
                }
            });
        }

        @MainThread
        @Override
        public void setValue(NavigationEvent value) {
            pending.set(true);
            super.setValue(value);
        }
    }

    public interface NavigationChangedHandler {
        void onNavigationChanged(NavigationEvent navigationEvent);
    }

    public static class NavigationEvent {
        public static final int NAVIGATION_MODE_NONE = -1;

        @Retention(RetentionPolicy.SOURCE)
        public @interface NavigationMode {}

        public static final int NAVIGATION_MODE_MY_ACCOUNT = 0;
        public static final int NAVIGATION_MODE_OUTAGE_MAP = 1;
        public static final int NAVIGATION_MODE_REPORT_OUTAGE = 2;

        private final int event;

        public NavigationEvent() {
            this(NAVIGATION_MODE_NONE);
        }

        public NavigationEvent(@NavigationMode int event) {
            this.event = event;
        }

        public int getEvent() {
            return event;
        }
    }
}
