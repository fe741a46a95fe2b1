/*
 * Gets an XXPermissions result; a mixed answer calls both methods, granted first.
 */
package com.plugin.cloudapp.permissions;

import java.util.List;

public interface OnPermission {
    /** Some were granted: all is true when every one asked for was. */
    void hasPermission(List<String> granted, boolean all);

    /** Some were denied. */
    void noPermission(List<String> denied, boolean quick);
}
