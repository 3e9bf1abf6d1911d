/*
 * Event object carrying an install or uninstall state for one package between the installer code,
 * MyApplication and the screens. The two-argument constructor covers bare results such as a failed
 * install. An install also needs name and filePath, and reInstall makes the uninstall receiver
 * install filePath afterwards.
 */
package com.evrirel.stroe.model;

/** An install state posted on EventBus: 0 install failed, 1 installed, 2 to install, 3 uninstall failed, 4 uninstalled. */
public class AppStatus {
    private String name;
    private String pkgName;
    private int installStatus;
    private String filePath;
    private boolean reInstall;

    /**
     * The empty constructor leaves installStatus at 0, which reads as install failed until it is
     * set.
     */
    public AppStatus() {
    }

    public AppStatus(String pkgName, int installStatus) {
        this.pkgName = pkgName;
        this.installStatus = installStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isReInstall() {
        return reInstall;
    }

    public void setReInstall(boolean reInstall) {
        this.reInstall = reInstall;
    }
}
