/*
 * Mutable holder for one string, which stays null until setData runs.
 */
package com.ralriren.xqapp.bean;

public class EncryptedData {
    String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
