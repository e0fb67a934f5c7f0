/*
 * Carries one licence record (SDK name, type, app ID, expiry date, an int transactional value, API
 * base URL, key and sec) and stores each value exactly as given, with no checks. It is filled
 * either by the full constructor or by the no-argument constructor followed by setters.
 * prepareData then flattens the fields, in a fixed order, into one pipe-separated string.
 */
package com.zennetia.android.sdk.scanid.Licence;

public class SDKLicence {

    private String sdkName;
    private String type;
    private String appId;
    private String expiryDate;
    private int transactional;
    private String apiBaseURL;
    private String apiKey;
    private String apiSec;

    public SDKLicence(String sdkName, String type, String appId, String expiryDate, int transactional, String apiBaseURL, String apiKey, String apiSec) {
        this.sdkName = sdkName;
        this.type = type;
        this.appId = appId;
        this.expiryDate = expiryDate;
        this.transactional = transactional;
        this.apiBaseURL = apiBaseURL;
        this.apiKey = apiKey;
        this.apiSec = apiSec;
    }

    /**
     * Leaves every String field null and transactional at 0 until setters run; prepareData then
     * writes each null as the text "null".
     */
    public SDKLicence() {}

    public String getApiBaseURL() {
        return apiBaseURL;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSec() {
        return apiSec;
    }

    public String getAppId() {
        return appId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getSdkName() {
        return sdkName;
    }

    public int getTransactional() {
        return transactional;
    }

    public String getType() {
        return type;
    }

    public void setApiBaseURL(String apiBaseURL) {
        this.apiBaseURL = apiBaseURL;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiSec(String apiSec) {
        this.apiSec = apiSec;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public void setTransactional(int transactional) {
        this.transactional = transactional;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "SDKLicence{" +
                "sdkName='" + sdkName + '\'' +
                ", type='" + type + '\'' +
                ", appId='" + appId + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                ", transactional=" + transactional +
                ", apiBaseURL='" + apiBaseURL + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", apiSec='" + apiSec + '\'' +
                '}';
    }

    /**
     * Joins the eight fields with '|' in constructor order, writing transactional as decimal
     * digits; e.g. "scan", "T", "app", "d", 3, "u", "k", "s" gives "scan|T|app|d|3|u|k|s". Values
     * are not escaped, so splitting the result on '|' gives the eight fields back only when no
     * value itself contains '|'.
     */
    public String prepareData() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sdkName).append("|")
                .append(type).append("|")
                .append(appId).append("|")
                .append(expiryDate).append("|")
                .append(transactional).append("|")
                .append(apiBaseURL).append("|")
                .append(apiKey).append("|")
                .append(apiSec);
        return stringBuilder.toString();
    }
}
