/*
 * Wraps a click listener so that after one click, further clicks are ignored for delay
 * milliseconds. A runnable posted to the view re-arms the listener after that time.
 */
package com.caltavik.hydroone.ui.utils;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OnSingleClickListener implements View.OnClickListener {
    private final AtomicBoolean ready = new AtomicBoolean(true);
    private final long delay;
    private final View.OnClickListener listener;

    public OnSingleClickListener(long delay, View.OnClickListener listener) {
        this.delay = delay;
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        // getAndSet checks and clears the flag in one atomic step, so two quick clicks cannot both
        // pass.
        if (ready.getAndSet(false) && v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ready.set(true);
                }
            }, delay);
            listener.onClick(v);
        }
    }
}
