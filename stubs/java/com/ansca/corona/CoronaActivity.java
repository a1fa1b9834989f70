/*
 * Stand-in for the Corona engine's CoronaActivity (com.ansca.corona), which no registry serves. When
 * created it makes the runtime with a new LuaState, calls each listener's onLoaded as the engine
 * does when it loads, then runs the game's main Lua script: the file named by the intent's extra
 * EXTRA_SCRIPT. It hands permission results to the handler registered for the request.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
    public static final String EXTRA_SCRIPT = "script";

    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(
                CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    private final Map<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<>();
    private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> settings = new HashMap<>();
    private int nextRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.coronaActivity = this;
        CoronaRuntime runtime = new CoronaRuntime(new LuaState());
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }
        String script = getIntent().getStringExtra(EXTRA_SCRIPT);
        if (script != null) {
            try {
                runtime.getLuaState().load(Files.readString(new File(script).toPath()), script);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read the main script " + script, e);
            }
            runtime.getLuaState().call(0, 0);
        }
    }

    /** Returns the request code under which the handler hears of the result. */
    public int registerRequestPermissionsResultHandler(
            OnRequestPermissionsResultHandler handler, PermissionsSettings permissionsSettings) {
        int requestCode = nextRequestCode++;
        handlers.put(requestCode, handler);
        settings.put(handler, permissionsSettings);
        return requestCode;
    }

    public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        handlers.values().remove(handler);
        return settings.remove(handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
        if (handler != null) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
