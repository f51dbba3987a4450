/*
 * Checks a named group of permissions and reports the outcome through a PermissionResult callback.
 * If every permission is already granted, the callback gets true at once. Otherwise the group is
 * requested from the system only once ever, a choice remembered in SharedPreferences under the
 * group name, and any later check of a denied group reports false without asking again. The
 * callback is held statically until the host Activity passes its result to
 * onRequestPermissionsResult.
 */
package com.valnevia.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class PermissionUtils {

    /**
     * Only the latest callback is kept; a second checkPermission before a result arrives replaces
     * the first.
     */
    private static PermissionResult mPermissionResult;
    /**
     * Name of the group being requested, set by checkPermission before applyPermission uses it as
     * the preference key.
     */
    public static String CurrPermissios;
    private static final String sharedName = "Permissios_apply";

    public static void checkPermission(Context context, String permissios_name,
                                       String[] permissions, PermissionResult permissionResult) {
        mPermissionResult = permissionResult;
        // Stops at the first denied permission and requests the whole array, not only the missing
        // entries. An empty array goes straight to finish(true).
        for (String permission : permissions) {
            int result = context.checkCallingOrSelfPermission(permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                CurrPermissios = permissios_name;
                applyPermission(context, permissions);
                return;
            }
        }
        mPermissionResult.finish(true);
    }

    private static void applyPermission(Context context, String[] permissions) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(sharedName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // True once this group has been requested by any earlier call, whatever the user answered.
        boolean firstDeny = sharedPreferences.getBoolean(CurrPermissios, false);
        if (firstDeny) {
            if (mPermissionResult != null) {
                mPermissionResult.finish(false);
            }
        } else {
            // The context must be an Activity here; any other Context fails this cast.
            Activity sAc = (Activity) context;
            sAc.requestPermissions(permissions, PermissionConstant.PERMISSION_RESULT);
            // The flag is stored right after the request is sent. If the user later revokes a
            // permission in the group, checkPermission reports false without showing the system
            // prompt.
            sharedPreferences.edit().putBoolean(CurrPermissios, true).apply();
        }
    }

    /**
     * Results with any other request code are ignored. A stored callback receives true when every
     * result is granted, and false when any is denied or the request was cancelled (no results).
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PermissionConstant.PERMISSION_RESULT) {
            return;
        }
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                Log.e("Permission-action", "onRequestPermissionsResult");
                if (mPermissionResult != null) {
                    mPermissionResult.finish(false);
                }
                return;
            }
        }
        if (mPermissionResult != null) {
            mPermissionResult.finish(grantResults.length > 0);
        }
    }

    private static void showPermissiosSettingDialog(final Context mAc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAc, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("应用缺少必要权限");
        builder.setMessage("为保证游戏功能正常运行，请点击权限，打开对应权限！");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mAc.getPackageName()));
                mAc.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * hasP is true only when every permission in the group is granted, already or by the user.
     */
    public interface PermissionResult {
        void finish(boolean hasP);
    }
}
