/*
 * Filters a list of Android permission names down to those the app has not been granted yet. Each
 * name is checked with ContextCompat.checkSelfPermission against the application context.
 */
package com.melvolix.game20160908092000;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class GSBasePermissionsChecker {

    private final Context _context;

    public GSBasePermissionsChecker(Context context) {
        // Keeps the application context so the checker does not hold on to an Activity passed in.
        _context = context.getApplicationContext();
    }

    /**
     * 返回还未授权的权限数组
     *
     * @param permissions 传入的权限列表
     * @return missingPermissions 还未授权的权限
     * 带参，根据需要进行检测
     */
    public ArrayList<String> getPermissionsNeedToRequestedWithPermissions(String... permissions) {
        // Input order and duplicates are kept. An empty argument list gives an empty list.
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionNeedToRequested(permission)) {
                permissionsNeeded.add(permission);
            }
        }
        return permissionsNeeded;
    }

    /**
     * 检测某权限是否需要获取
     *
     * @param permission 权限
     * @return true为需要获取权限，false为已获取
     */
    private boolean isPermissionNeedToRequested(String permission) {
        // A name counts as needed only when the check returns PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(_context, permission) == PackageManager.PERMISSION_DENIED;
    }
}
