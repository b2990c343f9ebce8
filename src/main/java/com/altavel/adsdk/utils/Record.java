/*
 * A plain holder filled column by column in DatabaseUtils.query. The fields are package-private so
 * that DatabaseUtils and Utils can read them directly, and setters exist only for what
 * updateRecord writes.
 */
package com.altavel.adsdk.utils;

/**
 * An ad's row in the records table: the APK to download and where its steps are reported.
 */
public class Record {
    long id;
    String url;
    /**
     * Written back by updateRecord; null when the column is NULL.
     */
    String pkgName;
    String filePath;
    String appname;
    String appicon;
    int sin;
    /**
     * 0 until set; DatabaseUtils.getRecentRecords compares it with DeviceInfo.getToday.
     */
    int dayofyear;
    /** the ad server's address for the ad's reports */
    String reportUrl;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAppname() {
        return appname;
    }

    public String getAppicon() {
        return appicon;
    }

    public int getSin() {
        return sin;
    }

    public void setDayofyear(int dayofyear) {
        this.dayofyear = dayofyear;
    }
}
