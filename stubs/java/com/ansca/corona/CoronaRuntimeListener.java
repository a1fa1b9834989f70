/*
 * Stand-in for the Corona engine's CoronaRuntimeListener (com.ansca.corona), which no registry
 * serves: what an app hears of the engine's life. The stand-in CoronaActivity calls onLoaded.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
