// Stand-in for XXPermissions (com.hjq.permissions, not served by Maven Central): runtime permission requests.
package com.hjq.permissions;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for permissions on behalf of a fragment: the ones already held are reported at once;
 * otherwise a headless child fragment asks the system and reports its answer.
 */
public final class XXPermissions {

    private final Fragment fragment;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        PermissionFragment asker = new PermissionFragment(missing, permissions, callback);
        fragment.getChildFragmentManager().beginTransaction().add(asker, "XXPermissions").commitAllowingStateLoss();
    }

    /** Asks the system once it is attached, answers the callback, then removes itself. */
    public static final class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 1025;
        private final List<String> missing;
        private final List<String> asked;
        private final OnPermissionCallback callback;
        private boolean requested;

        PermissionFragment(List<String> missing, List<String> asked, OnPermissionCallback callback) {
            this.missing = missing;
            this.asked = asked;
            this.callback = callback;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (requested) return;
            requested = true;
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            if (requestCode != REQUEST_CODE) return;
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String p : asked) {
                if (ContextCompat.checkSelfPermission(requireContext(), p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
                else denied.add(p);
            }
            if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
            // This stub always passes never as false; the library sets it when a permission is
            // permanently denied, as after "don't ask again".
            if (!denied.isEmpty()) callback.onDenied(denied, false);
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
