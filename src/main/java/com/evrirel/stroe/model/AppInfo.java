/*
 * Plain record of one catalogue app that moves from server JSON into the appinfo table and back.
 * DbManager reads and writes every instance field except appid by reflection, so fields must stay
 * int or String to map. New fields appear only in a newly created table, because the table is made
 * with CREATE TABLE IF NOT EXISTS.
 */
package com.evrirel.stroe.model;

/** One app of the catalogue: the field names are the server's JSON names and the DB's columns. */
public class AppInfo {
    /**
     * appid is the table's autoincrement key. It is set from the insert result and is never part
     * of the values written.
     */
    private int appid;
    private String pkgname;
    private String name;
    private String category;
    private int categoryid;
    private int versioncode;
    private String versionname;
    private String downurl;
    private String iconurl;
    /**
     * lastTime is a String here, unlike UserInfo's long, so it is stored as TEXT.
     */
    private String lastTime;
    private int sequence;
    /**
     * The four status ints are stored as INTEGER columns. downloadStatus and installStatus have
     * setters only and are filled back by reflection.
     */
    private int isInstall;
    private int isNewVersion;
    private int downloadStatus;
    private int installStatus;

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String getPkgname() {
        return pkgname;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getCategoryid() {
        return categoryid;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public String getVersionname() {
        return versionname;
    }

    public String getDownurl() {
        return downurl;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getLastTime() {
        return lastTime;
    }

    public int getSequence() {
        return sequence;
    }

    public int getIsInstall() {
        return isInstall;
    }

    public void setIsInstall(int isInstall) {
        this.isInstall = isInstall;
    }

    public int getIsNewVersion() {
        return isNewVersion;
    }

    public void setIsNewVersion(int isNewVersion) {
        this.isNewVersion = isNewVersion;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }
}
