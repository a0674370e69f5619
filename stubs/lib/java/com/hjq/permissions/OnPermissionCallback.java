// Stand-in for XXPermissions (com.hjq.permissions, not served by Maven Central): the request's answer.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** [permissions] were granted; [all] when they are every permission asked for. */
    void onGranted(List<String> permissions, boolean all);

    default void onDenied(List<String> permissions, boolean never) {
    }
}
