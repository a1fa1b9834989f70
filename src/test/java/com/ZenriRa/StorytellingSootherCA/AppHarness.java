/*
 * Each test gets a fresh Robolectric app with the recording, storage and location permissions
 * already granted. It then builds CoronaActivity and keeps the LuaState that the runtime reports
 * when it loads. Tests drive ESAudio through Lua with run, eval and await, and they prepare the
 * tmp folder and the expansion zip as the app would find them.
 */
package com.ZenriRa.StorytellingSootherCA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app as the start joins it: its Application, then CoronaActivity, whose engine runs the Lua. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    CoronaApplication app;
    CoronaActivity activity;
    /**
     * Set only by onLoaded, so it is null until the activity's create has loaded the runtime.
     */
    private LuaState lua;

    @Before
    public void startApp() {
        app = (CoronaApplication) RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so nothing prompts; a test that wants a prompt
        // denies the permission again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Registered before the activity is built, so onLoaded fires in time to capture the state.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                lua = runtime.getLuaState();
            }

            @Override
            public void onStarted(CoronaRuntime runtime) {
            }

            @Override
            public void onSuspended(CoronaRuntime runtime) {
            }

            @Override
            public void onResumed(CoronaRuntime runtime) {
            }

            @Override
            public void onExiting(CoronaRuntime runtime) {
            }
        });
        activity = Robolectric.buildActivity(CoronaActivity.class).create().get();
    }

    /** Runs Lua statements. */
    void run(String chunk) {
        lua.load(chunk, "test");
        lua.call(0, 0);
    }

    /** The values of a Lua expression list, as tostring gives them, joined with commas. */
    String eval(String expressions) {
        // table.pack records the count in t.n, so nil values still show as "nil"; for example, two
        // results give "1,3000".
        lua.load("local t = table.pack(" + expressions + ") for i = 1, t.n do t[i] = tostring(t[i]) end"
                + " return table.concat(t, ',')", "test");
        lua.call(0, 1);
        String result = lua.checkString(-1);
        // Popping the result keeps the Lua stack balanced across calls.
        lua.pop(1);
        return result;
    }

    /** Waits up to 10 s until the Lua condition holds. */
    void await(String condition) throws InterruptedException {
        // 200 tries 50 ms apart make the 10 s.
        for (int i = 0; i < 200; i++) {
            if (eval(condition).equals("true")) {
                return;
            }
            Thread.sleep(50);
        }
        fail("still not true: " + condition);
    }

    /** Checks that the app asked for the permission, then grants it as the user would. */
    void grantRequestedPermission(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The app must have asked for exactly this one permission.
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    File tmpFolder() {
        // The folder the tests treat as ESAudio's tmp folder for names without a path.
        return new File(app.getCacheDir(), "tmp");
    }

    /** Installs a zip of these entries as the app's expansion file. */
    void installExpansionFile(Map<String, byte[]> entries) throws IOException {
        // Entries go in map order; ESZipResourceFile sorts names when listing, so that order does
        // not matter.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(AppStart.expansionFile(app)))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
    }
}
