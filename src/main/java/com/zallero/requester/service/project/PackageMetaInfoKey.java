/*
 * Keys of the meta info map that IPackageService reads from package archives.
 */
package com.zallero.requester.service.project;

public enum PackageMetaInfoKey {
    NAME, DESCRIPTION, AUTHOR, PACKAGE_DATE, INSTANCE, WF_VERSION, WF_BRANCH, WF_REVISION, TARGET_VERSION
}
