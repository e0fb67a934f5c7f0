/*
 * Holds values from an earlier frame that a parser compares against the current result;
 * DashDateLicenceParser reads and rewrites its names and first document number to confirm a side
 * across two frames. Although the constructor takes twenty-three values, it stores only ten. The
 * others are dropped, and toString prints them as empty.
 */
package com.zennetia.android.sdk.octus.ocr;

public class TempDataPoint {

    public String documentNumber1;
    public String documentNumber2;
    public String name1;
    public String name2;
    public String gender;
    public String address1;
    public String dateOfBirth;
    public String expiryDate;
    public String bankAccntNo;
    public String value1;

    /**
     * Parent, address2 to address4, city, state, country, postCode, issueDate, issuingCountry,
     * bankIfsc and value2 are accepted but not stored.
     */
    public TempDataPoint(String documentNumber1, String documentNumber2,
                         String name1, String name2, String parent1, String parent2,
                         String gender, String address1, String address2,
                         String address3, String address4, String city, String state, String country,
                         String postCode, String dateOfBirth, String issueDate, String expiryDate,
                         String issuingCountry, String bankAccntNo, String bankIfsc, String value1,
                         String value2) {
        this.documentNumber1 = documentNumber1;
        this.documentNumber2 = documentNumber2;
        this.name1 = name1;
        this.name2 = name2;
        this.gender = gender;
        this.address1 = address1;
        this.dateOfBirth = dateOfBirth;
        this.expiryDate = expiryDate;
        this.bankAccntNo = bankAccntNo;
        this.value1 = value1;
    }

    public String getDocumentNumber1() {
        return documentNumber1;
    }

    public void setDocumentNumber1(String documentNumber1) {
        this.documentNumber1 = documentNumber1;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    @Override
    public String toString() {
        // Only the ten stored fields print their values; every dropped field always prints as ''.
        return "TempDataPoint{" +
                "documentNumber1='" + documentNumber1 + '\'' +
                ", documentNumber2='" + documentNumber2 + '\'' +
                ", name1='" + name1 + '\'' +
                ", name2='" + name2 + '\'' +
                ", parent1=''" +
                ", parent2=''" +
                ", gender='" + gender + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2=''" +
                ", address3=''" +
                ", address4=''" +
                ", city=''" +
                ", state=''" +
                ", country=''" +
                ", postCode=''" +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", issueDate=''" +
                ", expiryDate='" + expiryDate + '\'' +
                ", issuingCountry=''" +
                ", bankAccntNo='" + bankAccntNo + '\'' +
                ", bankIfsc=''" +
                ", value1='" + value1 + '\'' +
                ", value2=''" +
                '}';
    }
}
