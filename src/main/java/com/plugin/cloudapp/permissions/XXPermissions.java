/*
 * Used as with(activity).permission(...).request(callback). request hands the permissions and the
 * callback to a new headless PermissionFragment. The fragment asks the system as soon as it is
 * created and splits the answer into granted and denied lists. It then removes itself and passes
 * the lists on.
 */
package com.plugin.cloudapp.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions; the answer comes back through a headless fragment, so the
 * activity needs no onRequestPermissionsResult of its own.
 */
public final class XXPermissions {
    private final Activity activity;
    private String[] permissions;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /**
     * True only if every named permission is granted; no names at all gives true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public XXPermissions permission(String... permissions) {
        // The array is kept as given and read only when request runs, so permission must come
        // before request.
        this.permissions = permissions;
        return this;
    }

    public void request(OnPermission callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the add go through even after the activity saved its state,
        // where commit would throw.
        activity.getFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitAllowingStateLoss();
    }

    public static class PermissionFragment extends Fragment {
        String[] permissions;
        OnPermission callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Request code 1 is fixed; this fragment's own onRequestPermissionsResult receives the
            // answer.
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> granted = new ArrayList<String>();
            List<String> denied = new ArrayList<String>();
            // Names and results are paired by index, so both arrays have the same length.
            for (int i = 0; i < permissions.length; i++) {
                (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
            }
            // Removed before the callbacks run, so each fragment serves exactly one request.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!granted.isEmpty()) {
                callback.hasPermission(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                // quick is always false here.
                callback.noPermission(denied, false);
            }
        }
    }
}
