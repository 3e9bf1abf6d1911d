/*
 * Holds one account as read from the account server's reply. Only lastTime can be changed after
 * parsing, through its setter, and every other field is read-only.
 */
package com.aitak.model;

/** A give-away account; desc is the JSON text of a DescInfo, status indexes R.array.statuslist. */
public class UserInfo {
    private String username;
    private String password;
    /**
     * status is used as an array index, so it must stay within the bounds of statuslist.
     */
    private int status;
    private String imgurl;
    private int binding;
    private String desc;
    private long lastTime;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getStatus() {
        return status;
    }

    public String getImgurl() {
        return imgurl;
    }

    public int getBinding() {
        return binding;
    }

    public String getDesc() {
        return desc;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
