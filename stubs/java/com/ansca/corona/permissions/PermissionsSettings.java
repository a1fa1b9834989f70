/*
 * Stand-in for the Corona engine's PermissionsSettings (com.ansca.corona.permissions), which no
 * registry serves: the permissions of one request, and whether its result was dealt with.
 */
package com.ansca.corona.permissions;

public class PermissionsSettings {
    private final String[] permissions;
    private boolean serviced;

    public PermissionsSettings(String[] permissions) {
        this.permissions = permissions;
    }

    String[] getPermissions() {
        return permissions;
    }

    public void markAsServiced() {
        serviced = true;
    }
}
