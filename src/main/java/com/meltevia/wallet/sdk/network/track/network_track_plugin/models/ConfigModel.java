/*
 * Holds the init config that Gson fills from Dart's JSON: the report URL and headers, the row
 * expiry, the batch size and the compress and encrypt switches with the encrypt key. Only headers
 * and the key have setters.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.models;

import java.util.Map;

/**
 * The config that Dart sends to init, parsed by Gson; status values of 1 mean on.
 */
public class ConfigModel {
    /**
     * The URL that log reports are sent to.
     */
    private String reportUrl;
    /**
     * Extra HTTP headers for the report request.
     */
    private Map<String, String> headers;
    /**
     * Days that rows are kept and reported.
     */
    private Integer dataExpire;
    /**
     * Integer, so a config without this field leaves it null.
     */
    private Integer reportCountOneTime;
    /**
     * Integer, so a missing value stays null and the open methods below treat it as off.
     */
    private Integer compressStatus;
    private Integer encryptStatus;
    private String encryptKey;

    public String getReportUrl() {
        return reportUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Integer getDataExpire() {
        return dataExpire;
    }

    public Integer getReportCountOneTime() {
        return reportCountOneTime;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * Only the value 1 turns it on: 0, 2 or null give false.
     */
    public boolean compressStatusOpen() {
        return compressStatus != null && compressStatus == 1;
    }

    public boolean encryptStatusOpen() {
        return encryptStatus != null && encryptStatus == 1;
    }
}
