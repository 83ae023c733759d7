package com.fenlerel.events.listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runs its task whenever the purchase, registration or dictionary state of the app
 * changes ({@link #notifyChanged()}). Helpers are held weakly: one lives as long as its owner.
 */
public class ContextHelper {

    private static final Set<ContextHelper> helpers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ContextHelper, Boolean>()));

    private final Runnable task;

    public ContextHelper(Runnable task) {
        this.task = task;
        helpers.add(this);
    }

    public static void notifyChanged() {
        ArrayList<ContextHelper> current;
        synchronized (helpers) {
            current = new ArrayList<>(helpers);
        }
        for (ContextHelper helper : current) {
            helper.task.run();
        }
    }
}
