/*
 * Holds one download's id, package, file and progress. Both sizes are set together in one call, so
 * progress always matches them.
 */
package com.evrirel.stroe.model;

/** A download of Android's DownloadManager: status 0 failed, 1 done, 2 running; progress 0..1. */
public class DownloadInfo {
    private long downloadid;
    private String pkgName;
    private String name;
    private String filePath;
    private int downloadStatus;
    /**
     * progress has no setter, and only setSizes changes it.
     */
    private float progress;
    private long currentFileSize;
    private long fileSize;

    public long getDownloadid() {
        return downloadid;
    }

    public void setDownloadid(long downloadid) {
        this.downloadid = downloadid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public float getProgress() {
        return progress;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setSizes(long currentFileSize, long fileSize) {
        this.currentFileSize = currentFileSize;
        this.fileSize = fileSize;
        // Example: 524288 of 1048576 bytes gives 0.5. A size of 0 or less gives 0 instead of
        // dividing by zero. The float cast keeps the fraction, which long division would cut to 0.
        this.progress = fileSize > 0 ? (float) currentFileSize / fileSize : 0;
    }
}
