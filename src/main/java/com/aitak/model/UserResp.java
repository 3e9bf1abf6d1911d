/*
 * Read-only reply envelope: check getRet_code before using getData.
 */
package com.aitak.model;

/** The account server's reply: ret_code 0 with the account in data, else the refusal's code. */
public class UserResp {
    private int ret_code;
    private UserInfo data;

    public int getRet_code() {
        return ret_code;
    }

    public UserInfo getData() {
        return data;
    }
}
