/*
 * Holds the en and pt texts, which can only be read through getters.
 */
package com.aitak.model;

public class DescInfo {
    private String en;
    private String pt;

    public String getEn() {
        return en;
    }

    public String getPt() {
        return pt;
    }
}
