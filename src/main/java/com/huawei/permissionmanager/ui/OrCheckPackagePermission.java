/*
 * Declares a package-permission check type that adds no members of its own.
 */
package com.huawei.permissionmanager.ui;

class OrCheckPackagePermission implements CheckPackagePermissionInterface {
      
}
