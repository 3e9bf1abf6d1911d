/*
 * Immutable pair of a package name and its long version code, built by AppUtil.getSysApps for each
 * installed package.
 */
package com.evrirel.stroe.model;

/** A package installed on the device. */
public class SysApp {
    private final String pkgName;
    private final long versionCode;

    public SysApp(String pkgName, long versionCode) {
        this.pkgName = pkgName;
        this.versionCode = versionCode;
    }

    public String getPkgName() {
        return pkgName;
    }

    public long getVersionCode() {
        return versionCode;
    }
}
