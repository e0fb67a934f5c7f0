/*
 * Holds the scan settings that initialise passes to the scanner activity as a Parcelable extra.
 * Values are collected through the nested Builder. Its setters for licence key, country, type and
 * scan mode reject empty or null input with OctusInitException, but build checks nothing, so any
 * setter not called leaves its field null or false. writeToParcel and the Parcel constructor must
 * stay in step, since fields carry no names and enums travel as ordinals.
 */
package com.zennetia.android.sdk.scanid.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennetia.android.sdk.scanid.exception.OctusInitException;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

public class OctusConfig implements Parcelable {
    private String licenseKey;
    private Utility.Language language;
    private boolean showInstruction;
    private Utility.Alert scanAlertType;
    private boolean dataPointsAll;
    private boolean orientationFlat;
    private Country documentCountry;
    private Document documentType;
    private Utility.SubType documentSubType;
    private Utility.Side documentSide;
    private boolean aadhaarNumberMasked;
    private Utility.ScanMode scanMode;


    /**
     * Android rebuilds the config on the receiving side through this static CREATOR, which passes
     * the parcel to the Parcel constructor.
     */
    public static final Creator<OctusConfig> CREATOR = new Creator<OctusConfig>() {
        @Override
        public OctusConfig createFromParcel(final Parcel parcel) {
            return new OctusConfig(parcel);
        }

        @Override
        public OctusConfig[] newArray(final int i) {
            // Returns an array of nulls of the requested length, as the Parcelable contract
            // expects.
            return new OctusConfig[i];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Enums travel as
     * ordinals, so reordering an enum's constants changes what a stored or in-flight parcel
     * decodes to; an unset optional enum travels as -1 and is read back as null.
     */
    public OctusConfig(final Parcel parcel) {
        this.licenseKey = parcel.readString();
        int ordinal = parcel.readInt();
        // E.g. ordinal 1 yields the second Language constant, and -1 yields null.
        this.language = ordinal < 0 ? null : Utility.Language.values()[ordinal];
        // Booleans travel as single bytes, and any non-zero byte reads back as true.
        this.showInstruction = parcel.readByte() != 0;
        ordinal = parcel.readInt();
        this.scanAlertType = ordinal < 0 ? null : Utility.Alert.values()[ordinal];
        this.dataPointsAll = parcel.readByte() != 0;
        this.orientationFlat = parcel.readByte() != 0;
        // Country, document type and scan mode have no -1 sentinel and are indexed directly, so an
        // ordinal outside the current enum's range throws ArrayIndexOutOfBoundsException.
        this.documentCountry = Country.values()[parcel.readInt()];
        this.documentType = Document.values()[parcel.readInt()];
        ordinal = parcel.readInt();
        this.documentSubType = ordinal < 0 ? null : Utility.SubType.values()[ordinal];
        ordinal = parcel.readInt();
        this.documentSide = ordinal < 0 ? null : Utility.Side.values()[ordinal];
        this.aadhaarNumberMasked = parcel.readByte() != 0;
        this.scanMode = Utility.ScanMode.values()[parcel.readInt()];
    }

    /**
     * Copies the builder's fields as they stand with no validation, so a builder that skipped
     * setDocumentType yields a null type, which initialise reports as "808".
     */
    public OctusConfig(final Builder builder) {
        this.licenseKey = builder.licenseKey;
        this.language = builder.language;
        this.showInstruction = builder.showInstruction;
        this.scanAlertType = builder.scanAlertType;
        this.dataPointsAll = builder.dataPointsAll;
        this.orientationFlat = builder.orientationFlat;
        this.documentCountry = builder.documentCountry;
        this.documentType = builder.documentType;
        this.documentSubType = builder.documentSubType;
        this.documentSide = builder.documentSide;
        this.aadhaarNumberMasked = builder.aadhaarNumberMasked;
        this.scanMode = builder.scanMode;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public Utility.Language getLanguage() {
        return language;
    }

    public boolean isShowInstruction() {
        return showInstruction;
    }

    public Utility.Alert getScanAlertType() {
        return scanAlertType;
    }

    public boolean isDataPointsAll() {
        return dataPointsAll;
    }

    public boolean isOrientationFlat() {
        return orientationFlat;
    }

    public Country getDocumentCountry() {
        return documentCountry;
    }

    public Document getDocumentType() {
        return documentType;
    }

    public Utility.SubType getDocumentSubType() {
        return documentSubType;
    }

    public Utility.Side getDocumentSide() {
        return documentSide;
    }

    public boolean isAadhaarNumberMasked() {
        return aadhaarNumberMasked;
    }

    public Utility.ScanMode getScanMode() {
        return scanMode;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Country and scan mode are dereferenced for ordinal(), so leaving them unset throws
     * NullPointerException when the config is parcelled in initialise (which reports an unset
     * type first). The optional language, alert type, subtype and side are written as -1 when
     * unset.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.licenseKey);
        parcel.writeInt(this.language == null ? -1 : this.language.ordinal());
        parcel.writeByte((byte) (this.showInstruction ? 1 : 0));
        parcel.writeInt(this.scanAlertType == null ? -1 : this.scanAlertType.ordinal());
        parcel.writeByte((byte) (this.dataPointsAll ? 1 : 0));
        parcel.writeByte((byte) (this.orientationFlat ? 1 : 0));
        parcel.writeInt(this.documentCountry.ordinal());
        parcel.writeInt(this.documentType.ordinal());
        parcel.writeInt(this.documentSubType == null ? -1 : this.documentSubType.ordinal());
        parcel.writeInt(this.documentSide == null ? -1 : this.documentSide.ordinal());
        parcel.writeByte((byte) (this.aadhaarNumberMasked ? 1 : 0));
        parcel.writeInt(this.scanMode.ordinal());
    }

    /**
     * Fields start null or false; each setter overwrites its field and returns this for chaining,
     * so calling a setter twice keeps the last value.
     */
    public static class Builder {

        private String licenseKey;
        private Utility.Language language;
        private boolean showInstruction;
        private Utility.Alert scanAlertType;
        private boolean dataPointsAll;
        private boolean orientationFlat;
        private Country documentCountry;
        private Document documentType;
        private Utility.SubType documentSubType;
        private Utility.Side documentSide;
        private boolean aadhaarNumberMasked;
        private Utility.ScanMode scanMode;

        public Builder() {
        }


        public Builder setLicenseKey(String licenseKey) throws OctusInitException {
            // A null key reaches isEmpty and throws NullPointerException rather than
            // OctusInitException; only an empty string gets the descriptive error.
            if (licenseKey.isEmpty()) {
                throw new OctusInitException("Invalid Octus Settings -> Licence key should not be empty");
            }
            this.licenseKey = licenseKey;
            return this;
        }

        /**
         * No check here: null is accepted and travels as -1 in the parcel, as do unset alert type,
         * subtype and side.
         */
        public Builder setLanguage(Utility.Language language) {
            this.language = language;
            return this;
        }

        public Builder showInstruction(boolean showInstruction) {
            this.showInstruction = showInstruction;
            return this;
        }

        public Builder setScanAlertType(Utility.Alert scanAlertType) {
            this.scanAlertType = scanAlertType;
            return this;
        }

        public Builder dataPointsAll(boolean dataPointsAll) {
            this.dataPointsAll = dataPointsAll;
            return this;
        }

        public Builder orientationFlat(boolean orientationFlat) {
            this.orientationFlat = orientationFlat;
            return this;
        }

        /**
         * This rejects only an explicit null; a country never set stays null and fails later when
         * writeToParcel takes its ordinal.
         */
        public Builder setDocumentCountry(Country documentCountry) throws OctusInitException {
            if(documentCountry == null) {
                throw new OctusInitException("Invalid Octus Settings -> Document country should not be empty");
            }
            this.documentCountry = documentCountry;
            return this;
        }

        public Builder setDocumentType(Document documentType) throws OctusInitException {
            if(documentType == null) {
                throw new OctusInitException("Invalid Octus Settings -> Document type should not be empty");
            }
            this.documentType = documentType;
            return this;
        }

        public Builder setDocumentSubType(Utility.SubType documentSubType) {
            this.documentSubType = documentSubType;
            return this;
        }

        public Builder setDocumentSide(Utility.Side documentSide) {
            this.documentSide = documentSide;
            return this;
        }

        public Builder aadhaarNumberMasked(boolean aadhaarNumberMasked) {
            this.aadhaarNumberMasked = aadhaarNumberMasked;
            return this;
        }

        /**
         * The message lists AUTO and MANUAL, but the check itself rejects only null.
         */
        public Builder setScanMode(Utility.ScanMode scanMode) throws OctusInitException {
            if(scanMode == null) {
                throw new OctusInitException("Invalid Octus Settings -> Scan mode should not be empty -> [AUTO,MANUAL]");
            }
            this.scanMode = scanMode;
            return this;
        }

        /**
         * No required-field check happens here, so the constructor receives whatever the setters
         * left.
         */
        public OctusConfig build() {
            return new OctusConfig(this);
        }
    }
}
