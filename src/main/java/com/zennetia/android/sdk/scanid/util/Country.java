package com.zennetia.android.sdk.scanid.util;

/**
 * ISO 3166-1 alpha-2 country codes; toString() gives the code. The order is part of the API:
 * OctusConfig sends the ordinal through the Parcel and IDScannerActivity switches on ordinals
 * (13 AU, 63 EG, 100 IN, 159 NG, 197 SG, 230 GB, 237 VN).
 * <p>
 * Constants are in order of English short name, compared case-insensitively with accents
 * ignored ("Aland Islands" comes second), as the ISO list stood before its 2010 changes: SZ and MK
 * sort as Swaziland and Macedonia, and BQ, CW, SX and SS (added from December 2010) are not in it.
 * Lines start at each new initial letter of the name.
 */
public enum Country {
    /**
     * AU is ordinal 13 as the fourteenth constant. Inserting, removing or moving any constant
     * shifts every later ordinal and breaks the switches and parcels that rely on them.
     */
    AF, AX, AL, DZ, AS, AD, AO, AI, AQ, AG, AR, AM, AW, AU, AT, AZ,
    BS, BH, BD, BB, BY, BE, BZ, BJ, BM, BT, BO, BA, BW, BV, BR, IO,
    BN, BG, BF, BI,
    CV, KH, CM, CA, KY, CF, TD, CL, CN, CX, CC, CO, KM, CG, CD, CK,
    CR, CI, HR, CU, CY, CZ,
    DK, DJ, DM, DO,
    EC, EG, SV, GQ, ER, EE, ET,
    FK, FO, FJ, FI, FR, GF, PF, TF,
    GA, GM, GE, DE, GH, GI, GR, GL, GD, GP, GU, GT, GG, GN, GW, GY,
    HT, HM, VA, HN, HK, HU,
    IS, IN, ID, IR, IQ, IE, IM, IL, IT,
    JM, JP, JE, JO,
    KZ, KE, KI, KP, KR, KW, KG,
    LA, LV, LB, LS, LR, LY, LI, LT, LU,
    MO, MK, MG, MW, MY, MV, ML, MT, MH, MQ, MR, MU, YT, MX, FM, MD,
    MC, MN, ME, MS, MA, MZ, MM,
    NA, NR, NP, NL, NC, NZ, NI, NE, NG, NU, NF, MP, NO,
    OM,
    PK, PW, PS, PA, PG, PY, PE, PH, PN, PL, PT, PR,
    QA,
    RE, RO, RU, RW,
    /**
     * BL, SH, KN, LC, MF, PM and VC open the S line because their names start with Saint.
     */
    BL, SH, KN, LC, MF, PM, VC, WS, SM, ST, SA, SN, RS, SC, SL, SG,
    SK, SI, SB, SO, ZA, GS, ES, LK, SD, SR, SJ, SZ, SE, CH, SY,
    TW, TJ, TZ, TH, TL, TG, TK, TO, TT, TN, TR, TM, TC, TV,
    UG, UA, AE, GB, US, UM, UY, UZ,
    VU, VE, VN, VG, VI,
    WF, EH,
    YE,
    ZM, ZW
}
