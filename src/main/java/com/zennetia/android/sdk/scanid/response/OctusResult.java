/*
 * Carries the values read from a scanned document as plain strings and moves them between
 * components through Android's Parcel mechanism. Code that builds a result fills it through the
 * setters. writeToParcel then flattens the 41 strings into a Parcel in a fixed order, and CREATOR
 * rebuilds a new instance through the protected Parcel constructor, which reads them back in that
 * same order. That shared order is the only link between writing and reading: no field names,
 * counts or markers are written. The getters and setters are plain field accessors with no checks,
 * locking or shared state, so one instance should be filled from one thread at a time.
 */
package com.zennetia.android.sdk.scanid.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scan result handed to the host app (Bundle key "SCANNED_DATA"). Every property is a String
 * that starts as "", so a property no parser filled reads as empty rather than null.
 */
public class OctusResult implements Parcelable {
    /**
     * The 41 fields are in alphabetical order, and the Parcel constructor and writeToParcel follow
     * that same order. A new field must go in at the matching position in both, or every field
     * after it will be read into the wrong property.
     */
    private String aadhaarMaskStatus = "";
    private String aadhaarNumberValidation = "";
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String address4 = "";
    private String backIdScanStatus = "";
    private String city = "";
    private String code = "";
    private String code1 = "";
    private String code2 = "";
    private String confidenceIndexF = "";
    private String country = "";
    private String dataPointAll = "";
    private String dateOfBirth = "";
    private String documentCountry = "";
    private String documentNumber1 = "";
    private String documentNumber2 = "";
    private String documentSide = "";
    private String documentSubType = "";
    private String documentType = "";
    private String emailHash = "";
    private String errorCode = "";
    private String expiryDate = "";
    private String face = "";
    private String frontIdScanStatus = "";
    private String gender = "";
    private String issueDate = "";
    private String issuingCountry = "";
    private String licenceType = "";
    private String mobileHash = "";
    private String mrzChecksumValidityStatus = "";
    private String name1 = "";
    private String name2 = "";
    private String parent1 = "";
    private String parent2 = "";
    private String postCode = "";
    private String signatureValidation = "";
    private String specialCode1 = "";
    private String spouse = "";
    private String state = "";

    /**
     * Leaves every field at its initializer value, so a result that no setter has touched is
     * parcelled as 41 empty strings.
     */
    public OctusResult() {
    }

    /**
     * Field initializers run before this body, and then each readString replaces its field. A null
     * that was written comes back as null, so after a round trip the "" default holds only for
     * fields that were "" or never set when written. The reads use up the Parcel strictly in
     * sequence. If one read were dropped, say the address2 read, then address2 would keep "",
     * address3 would get address2's text, address4 would get address3's text, and every later
     * field would shift the same way.
     */
    protected OctusResult(Parcel in) {
        aadhaarMaskStatus = in.readString();
        aadhaarNumberValidation = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        address3 = in.readString();
        address4 = in.readString();
        backIdScanStatus = in.readString();
        city = in.readString();
        code = in.readString();
        code1 = in.readString();
        code2 = in.readString();
        confidenceIndexF = in.readString();
        country = in.readString();
        dataPointAll = in.readString();
        dateOfBirth = in.readString();
        documentCountry = in.readString();
        documentNumber1 = in.readString();
        documentNumber2 = in.readString();
        documentSide = in.readString();
        documentSubType = in.readString();
        documentType = in.readString();
        emailHash = in.readString();
        errorCode = in.readString();
        expiryDate = in.readString();
        face = in.readString();
        frontIdScanStatus = in.readString();
        gender = in.readString();
        issueDate = in.readString();
        issuingCountry = in.readString();
        licenceType = in.readString();
        mobileHash = in.readString();
        mrzChecksumValidityStatus = in.readString();
        name1 = in.readString();
        name2 = in.readString();
        parent1 = in.readString();
        parent2 = in.readString();
        postCode = in.readString();
        signatureValidation = in.readString();
        specialCode1 = in.readString();
        spouse = in.readString();
        // state is the last of the 41 reads and must match the last write in writeToParcel.
        state = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels an OctusResult,
     * for example from a Bundle extra. createFromParcel only hands over to the Parcel constructor,
     * so all ordering rules live there and in writeToParcel.
     */
    public static final Creator<OctusResult> CREATOR = new Creator<OctusResult>() {
        @Override
        public OctusResult createFromParcel(Parcel in) {
            return new OctusResult(in);
        }

        @Override
        public OctusResult[] newArray(int size) {
            // Java creates the array with every slot set to null. Whoever asked for it fills the
            // slots with instances made by createFromParcel.
            return new OctusResult[size];
        }
    };

    @Override
    public int describeContents() {
        // Only strings are written and no file descriptors, so the CONTENTS_FILE_DESCRIPTOR bit is
        // not set.
        return 0;
    }

    /**
     * Writes the properties in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored, because the strings are written the same way whatever flags are
        // passed. writeString keeps null apart from "", so a field a setter set to null stays null
        // after reading instead of going back to the default.
        dest.writeString(aadhaarMaskStatus);
        dest.writeString(aadhaarNumberValidation);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(address3);
        dest.writeString(address4);
        dest.writeString(backIdScanStatus);
        dest.writeString(city);
        dest.writeString(code);
        dest.writeString(code1);
        dest.writeString(code2);
        dest.writeString(confidenceIndexF);
        dest.writeString(country);
        dest.writeString(dataPointAll);
        dest.writeString(dateOfBirth);
        dest.writeString(documentCountry);
        dest.writeString(documentNumber1);
        dest.writeString(documentNumber2);
        dest.writeString(documentSide);
        dest.writeString(documentSubType);
        dest.writeString(documentType);
        dest.writeString(emailHash);
        dest.writeString(errorCode);
        dest.writeString(expiryDate);
        dest.writeString(face);
        dest.writeString(frontIdScanStatus);
        dest.writeString(gender);
        dest.writeString(issueDate);
        dest.writeString(issuingCountry);
        dest.writeString(licenceType);
        dest.writeString(mobileHash);
        dest.writeString(mrzChecksumValidityStatus);
        dest.writeString(name1);
        dest.writeString(name2);
        dest.writeString(parent1);
        dest.writeString(parent2);
        dest.writeString(postCode);
        dest.writeString(signatureValidation);
        dest.writeString(specialCode1);
        dest.writeString(spouse);
        // state must stay the final write. Anything added after it must also be read after state
        // in the Parcel constructor, or the extra string is left unread and the values stop lining
        // up.
        dest.writeString(state);
    }

    /**
     * Each getter returns the stored String reference. String is immutable, so a caller can't
     * change this result through what it gets back. A getter returns null only if its setter was
     * given null, or if null was unparcelled into the field.
     */
    public String getAadhaarMaskStatus() {
        return aadhaarMaskStatus;
    }

    /**
     * Each setter stores the value as given, with no trimming, format check or null check. Passing
     * null replaces the "" default with null, and that null is also parcelled.
     */
    public void setAadhaarMaskStatus(String aadhaarMaskStatus) {
        this.aadhaarMaskStatus = aadhaarMaskStatus;
    }

    public String getAadhaarNumberValidation() {
        return aadhaarNumberValidation;
    }

    public void setAadhaarNumberValidation(String aadhaarNumberValidation) {
        this.aadhaarNumberValidation = aadhaarNumberValidation;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getAddress4() {
        return address4;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    public String getBackIdScanStatus() {
        return backIdScanStatus;
    }

    public void setBackIdScanStatus(String backIdScanStatus) {
        this.backIdScanStatus = backIdScanStatus;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode1() {
        return code1;
    }

    public void setCode1(String code1) {
        this.code1 = code1;
    }

    public String getCode2() {
        return code2;
    }

    public void setCode2(String code2) {
        this.code2 = code2;
    }

    /**
     * Kept as text like every other property. No number is parsed here, so any range or format
     * comes from whoever calls the setter.
     */
    public String getConfidenceIndexF() {
        return confidenceIndexF;
    }

    public void setConfidenceIndexF(String confidenceIndexF) {
        this.confidenceIndexF = confidenceIndexF;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDataPointAll() {
        return dataPointAll;
    }

    public void setDataPointAll(String dataPointAll) {
        this.dataPointAll = dataPointAll;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDocumentCountry() {
        return documentCountry;
    }

    public void setDocumentCountry(String documentCountry) {
        this.documentCountry = documentCountry;
    }

    public String getDocumentNumber1() {
        return documentNumber1;
    }

    public void setDocumentNumber1(String documentNumber1) {
        this.documentNumber1 = documentNumber1;
    }

    public String getDocumentNumber2() {
        return documentNumber2;
    }

    public void setDocumentNumber2(String documentNumber2) {
        this.documentNumber2 = documentNumber2;
    }

    public String getDocumentSide() {
        return documentSide;
    }

    public void setDocumentSide(String documentSide) {
        this.documentSide = documentSide;
    }

    public String getDocumentSubType() {
        return documentSubType;
    }

    public void setDocumentSubType(String documentSubType) {
        this.documentSubType = documentSubType;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getEmailHash() {
        return emailHash;
    }

    public void setEmailHash(String emailHash) {
        this.emailHash = emailHash;
    }

    /**
     * An ordinary property like the rest: setting it doesn't mark the result as failed or change
     * any other field.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getFrontIdScanStatus() {
        return frontIdScanStatus;
    }

    public void setFrontIdScanStatus(String frontIdScanStatus) {
        this.frontIdScanStatus = frontIdScanStatus;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public void setIssuingCountry(String issuingCountry) {
        this.issuingCountry = issuingCountry;
    }

    public String getLicenceType() {
        return licenceType;
    }

    public void setLicenceType(String licenceType) {
        this.licenceType = licenceType;
    }

    public String getMobileHash() {
        return mobileHash;
    }

    public void setMobileHash(String mobileHash) {
        this.mobileHash = mobileHash;
    }

    /**
     * Stored as a String, not a boolean. Whatever status text a caller stores is passed on without
     * any check.
     */
    public String getMrzChecksumValidityStatus() {
        return mrzChecksumValidityStatus;
    }

    public void setMrzChecksumValidityStatus(String mrzChecksumValidityStatus) {
        this.mrzChecksumValidityStatus = mrzChecksumValidityStatus;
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

    public String getParent1() {
        return parent1;
    }

    public void setParent1(String parent1) {
        this.parent1 = parent1;
    }

    public String getParent2() {
        return parent2;
    }

    public void setParent2(String parent2) {
        this.parent2 = parent2;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getSignatureValidation() {
        return signatureValidation;
    }

    public void setSignatureValidation(String signatureValidation) {
        this.signatureValidation = signatureValidation;
    }

    public String getSpecialCode1() {
        return specialCode1;
    }

    public void setSpecialCode1(String specialCode1) {
        this.specialCode1 = specialCode1;
    }

    public String getSpouse() {
        return spouse;
    }

    public void setSpouse(String spouse) {
        this.spouse = spouse;
    }

    public String getState() {
        return state;
    }

    /**
     * Like every setter, this only replaces the field in this instance. A Parcel written earlier
     * from this object keeps the old value, and so does any instance already made from that
     * Parcel.
     */
    public void setState(String state) {
        this.state = state;
    }
}
