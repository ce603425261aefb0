/*
 * Called once a request finds every asked-for permission granted.
 */
package com.multi.translator.utilitis.permission;

public interface PermissionGrantedListener {

    void onPermissionsGranted();
}
