/*
 * Empty class that implements CheckPackagePermissionInterface and declares no members of its own.
 */
package com.huawei.permissionmanager.ui;

class AndCheckPackagePermission implements CheckPackagePermissionInterface {

}
