/*
 * Requests runtime permissions through ExActivity and reports "success" or "failure" to a
 * callback. Each pass collects the permissions that are not yet granted and have a dangerous
 * protection level, asks for them with a one-shot result listener, and then runs again on the list
 * that came back. At most two system requests are made before "failure" is reported.
 */
package com.telnevex.core.app;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.ui.UtilCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PermissionHandler {

    private static final int PERMISSIONS_REQUEST_CODE = 2199;

    /**
     * Permissions that are asked for again on later passes when checkDangerous is true; other
     * denied permissions are dropped after the first request.
     */
    private static final HashSet<String> DANGEROUS_PERMISSIONS = new HashSet<String>() {
        {
            add(Manifest.permission.USE_SIP);
            add(Manifest.permission.READ_CALENDAR);
            add(Manifest.permission.WRITE_CALENDAR);
        }
    };

    /**
     * Uses an explicit list with checkDangerous false, so every denied dangerous permission is
     * asked for again on each pass.
     */
    public static void request(final ExActivity activity, UtilCallback<String> callback, String... permissions) {
        requestInternal(activity, permissions, callback, 0, false);
    }

    /**
     * Uses every permission declared in the manifest; if none can be read, the empty array leads
     * straight to "success".
     */
    public static void request(final ExActivity activity, UtilCallback<String> callback) {
        String[] requestedPermissions = getPackagePermissions(activity);
        if (requestedPermissions == null) {
            requestedPermissions = new String[0];
        }
        requestInternal(activity, requestedPermissions, callback, 0, true);
    }

    private static String[] getPackagePermissions(ExActivity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions == null || requestedPermissions.length == 0) {
                return null;
            } else {
                return requestedPermissions;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void requestInternal(
            final ExActivity activity, String[] permissions,
            final UtilCallback<String> callback, int requestCount,
            boolean checkDangerous) {
        PackageManager packageManager = activity.getPackageManager();
        List<String> needRequestList = new ArrayList<>();

        for (String permission : permissions) {
            // Granted permissions never enter the list; names the package manager does not know
            // are skipped, and so is any permission whose base protection level is not dangerous.
            int grant = ContextCompat.checkSelfPermission(activity, permission);
            if (grant != PackageManager.PERMISSION_GRANTED) {
                PermissionInfo permissionInfo;
                try {
                    permissionInfo = packageManager.getPermissionInfo(permission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }

                final int protectionLevel = permissionInfo.protectionLevel;
                if ((protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
                    continue;
                }

                //只判断危险权限
                if (requestCount <= 0 || !checkDangerous || isDangerousPermission(permission)) {
                    needRequestList.add(permission);
                }
            }
        }

        // The empty check comes before the count check, so a final pass with everything granted
        // still reports success.
        if (needRequestList.isEmpty()) {
            callback.callback("success");
            return;
        }

        if (requestCount >= 2) {
            // 超过2次不再请求
            callback.callback("failure");
            return;
        }

        String[] requestedPermissions = needRequestList.toArray(new String[needRequestList.size()]);
        // The listener removes itself before recursing, so each result is handled once; the
        // permissions array it receives replaces the original list, so later passes only look at
        // what was last requested.
        activity.addOnActionListener(new ExActivity.OnActionListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                activity.removeOnActionListener(this);
                requestInternal(activity, permissions, callback, requestCount + 1, checkDangerous);
            }
        });
        ActivityCompat.requestPermissions(activity, requestedPermissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * A membership test on DANGEROUS_PERMISSIONS only; it does not consult the system protection
     * level.
     */
    public static boolean isDangerousPermission(String permission) {
        return DANGEROUS_PERMISSIONS.contains(permission);
    }
}
