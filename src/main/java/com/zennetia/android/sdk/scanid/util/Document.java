/*
 * Pairs each document type with a string code and finds types by code. A null or unknown code
 * returns NONE, and the match is exact and case-sensitive.
 */
package com.zennetia.android.sdk.scanid.util;

import java.util.HashMap;
import java.util.Map;

public enum Document {
    PAN("Pan-card"),
    ADR("Aadhaar-card"),
    VID("Voter-id-card"),
    NID("National-identity-card"),
    PPT("Passport"),
    VSA("Visa"),
    DRV("Driving-licence"),
    CQL("Check-leaf"),
    SSN("Social-security-number"),
    FRM16("Form-16"),
    GST("Goods-service-tax"),
    FID("Fake-id-detection"),
    IMG_ADR("Image-capture-aadhaar"),
    IMG_ANY("Image-capture"),
    NONE("None");

    private String code;

    private Document(String code){
        this.code = code;
    }

    public String getCode(){
        return this.code;
    }

    private static final Map<String, Document> codeValues = new HashMap<>();

    public static Document getFromCode(String code) {
        if (code == null) return NONE;
        return codeValues.get(code) != null ? codeValues.get(code) : NONE;
    }

    static {
        // The map is filled here, not in the constructor, because Java forbids enum constructors
        // from reading the enum's static fields.
        Document[] documents = Document.values();
        for(Document document : documents ){
            codeValues.put(document.code, document);
        }
    }

}
