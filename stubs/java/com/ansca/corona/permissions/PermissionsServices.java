/*
 * Stand-in for the Corona engine's PermissionsServices (com.ansca.corona.permissions), which no
 * registry serves: a permission's state from the context's own check, and requests through the
 * running CoronaActivity.
 */
package com.ansca.corona.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

public class PermissionsServices {
    private final Context context;

    public PermissionsServices(Context context) {
        this.context = context;
    }

    public PermissionState getPermissionStateFor(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.requestPermissions(settings.getPermissions(),
                activity.registerRequestPermissionsResultHandler(handler, settings));
    }
}
