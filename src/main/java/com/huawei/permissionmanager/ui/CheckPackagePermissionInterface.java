/*
 * Declares a package-private interface with no methods, so implementing it adds no behavior.
 */
package com.huawei.permissionmanager.ui;

interface CheckPackagePermissionInterface {
}
