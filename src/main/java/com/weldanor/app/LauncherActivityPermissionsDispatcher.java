/*
 * Connects LauncherActivity to the Android permission API for three permissions.
 * checkPermissionWithPermissionCheck runs checkPermission directly when all three are granted, and
 * otherwise requests them with code 0. onRequestPermissionsResult runs checkPermission only when
 * that request returns with every result granted.
 */
package com.weldanor.app;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LauncherActivityPermissionsDispatcher {

  private static final int REQUEST_CHECKPERMISSION = 0;

  private static final String[] PERMISSION_CHECKPERMISSION = new String[] {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private LauncherActivityPermissionsDispatcher() {
  }

  static void checkPermissionWithPermissionCheck(LauncherActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKPERMISSION)) {
      target.checkPermission();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKPERMISSION, REQUEST_CHECKPERMISSION);
    }
  }

  static void onRequestPermissionsResult(LauncherActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKPERMISSION:
      // Fails if any grant result is not granted, in which case checkPermission is not called.
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.checkPermission();
        }
        break;
      default:
        break;
    }
  }
}
