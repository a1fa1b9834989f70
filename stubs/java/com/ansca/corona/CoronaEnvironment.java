/*
 * Stand-in for the Corona engine's CoronaEnvironment (com.ansca.corona), which no registry serves:
 * the listeners that the engine tells of its runtime, the application and the running activity.
 */
package com.ansca.corona;

import android.app.ActivityThread;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
    static CoronaActivity coronaActivity;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }
}
