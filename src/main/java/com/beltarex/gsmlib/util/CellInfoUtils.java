/*
 * Turns Android telephony objects into plain values for display. Network type codes become names,
 * families and numeric categories. Cell objects yield PLMN, cell id, LAC, TAC, ARFCN, BSIC and
 * signal readings, and raw readings are formatted as strings or scaled to 0 to 10000. When a value
 * is absent the getters return a sentinel: -1 for identities, 99 for ASU and signal strength, and
 * Integer.MAX_VALUE for LTE RSRP and dBm. Several getters test Build.VERSION.SDK_INT before
 * touching classes or methods from later releases. hasValidRegisteredCell combines getAsuSignal
 * and getLteDbm to judge the registered cell.
 */
package com.beltarex.gsmlib.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Locale;

public final class CellInfoUtils {

    /**
     * Any code not listed, including NETWORK_TYPE_UNKNOWN, falls to default and gives the empty
     * string rather than null.
     */
    public static String getNetworkTypeName(int networkType) {
        String name;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                name = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "EVDO revision 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                name = "EVDO revision A";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                name = "EVDO revision B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                name = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                name = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                name = "TD-SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                name = "IWLAN";
                break;
            default:
                name = "";
                break;
        }

        return name;
    }

    /**
     * Groups network types into a display family. TD-SCDMA is grouped under "CDMA" here, and EDGE,
     * GPRS and GSM are all "GSM". Every code without a family, listed below or not, gives "-".
     */
    public static String getNetworkTypeFamily(int networkType) {
        String name;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                name = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
                name = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            // default sits above the EVDO labels and falls through into the same assignment, so
            // its position does not change the result.
            default:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "-";
                break;
        }

        return name;
    }

    /**
     * Maps types to numeric categories: 1 for EDGE and GPRS, 2 for the UMTS and HSPA group, 3 for
     * CDMA and 4 for LTE. Everything else gives 0, including GSM, TD-SCDMA and IWLAN, which do
     * have names in getNetworkTypeName.
     */
    public static int getNetworkTypeCategory(int networkType) {
        int category;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                category = 3;
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                category = 1;
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                category = 2;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                category = 4;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            default:
                category = 0;
                break;
        }

        return category;
    }

    /**
     * Builds the PLMN as MCC followed by MNC, padding the MNC to two digits, or to three when it
     * is above 99. For example, mcc 310 with mnc 4 gives "31004", and with mnc 260 gives "310260".
     * CDMA and other cell types, and codes outside 0 to 999, give the empty string.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String getPlmn(CellInfo cellInfo) {
        int mcc;
        int mnc;
        if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
            mcc = id.getMcc();
            mnc = id.getMnc();
        } else if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
            mcc = id.getMcc();
            mnc = id.getMnc();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
            mcc = id.getMcc();
            mnc = id.getMnc();
        } else {
            mcc = -1;
            mnc = -1;
        }

        String plmn;
        // The platform reports an unknown code as Integer.MAX_VALUE, so the upper bounds reject it
        // along with the negative values set above.
        if (mcc > -1 && mnc > -1 && mcc < 1000 && mnc < 1000) {
            if (mnc > 99) {
                plmn = String.format(Locale.getDefault(), "%d%03d", mcc, mnc);
            } else {
                plmn = String.format(Locale.getDefault(), "%d%02d", mcc, mnc);
            }

        }
        else
            plmn = "";

        return plmn;
    }

    /**
     * Returns the GSM CID, LTE CI, CDMA base station id or WCDMA CID. A null cell, a device below
     * API 17, or any other cell type gives -1.
     */
    @TargetApi(18)
    public static int getCellId(CellInfo cellInfo) {
        int cid = -1;
        if (Build.VERSION.SDK_INT >= 17 && cellInfo != null) {
            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
                cid = id.getCid();
                // Each branch maps the platform's Integer.MAX_VALUE "unknown" to the -1 sentinel
                // that callers test for.
                if (cid == Integer.MAX_VALUE) cid = -1;
            } else if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
                cid = id.getCi();
                if (cid == Integer.MAX_VALUE) cid = -1;
            } else if (cellInfo instanceof CellInfoCdma) {
                CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
                cid = id.getBasestationId();
                if (cid == Integer.MAX_VALUE) cid = -1;
            } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
                cid = id.getCid();
                if (cid == Integer.MAX_VALUE) cid = -1;
            }
        }

        return cid;
    }

    /**
     * Reads from the older CellLocation API. A GSM cid of 0 is treated as absent and becomes -1,
     * while a CDMA base station id is returned unchanged.
     */
    public static int getCellIdFromLocation(CellLocation cellLocation) {
        int baseStationId = -1;
        if (cellLocation != null) {
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                baseStationId = gsm.getCid();
                if (baseStationId == 0)
                    baseStationId = -1;
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
                baseStationId = cdma.getBaseStationId();
            }
        }

        return baseStationId;
    }

    public static int getNeighborCellId(NeighboringCellInfo neighborCellInfo) {
        int cid = -1;
        if (neighborCellInfo != null) {
            cid = neighborCellInfo.getCid();
            // A neighbour cid of 65535 is turned into -1, the same sentinel the other getters use.
            if (cid == 65535)
                cid = -1;
        }

        return cid;
    }

    /**
     * Chooses a format by type. Types 0 to 2 keep only the low 16 bits: 70000 gives "4464", or
     * "1170" in hex. Type 3 prints the whole int, type 4 splits it into a high part and the low
     * byte, and any other type gives the empty string.
     */
    public static String formatCellValue(int value, int type, boolean hex) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                return formatUnsigned16(value, hex);

            case 3:
                return formatInt(value, hex);

            case 4:
                return formatPair(value, hex);

            default:
                return "";

        }
    }

    public static String formatUnsigned16(int value, boolean hex) {
        // The mask also turns negative values positive, so -1 prints as 65535 or "ffff".
        value &= 0xFFFF;
        return hex ? Integer.toHexString(value) : Integer.toString(value);
    }

    public static String formatInt(int value, boolean hex) {
        return hex ? Integer.toHexString(value) : Integer.toString(value);
    }

    public static String formatPair(int value, boolean hex) {
        // The shift binds before the mask, so high is bits 8 to 31 and low is the low byte:
        // 0x1234AB gives "4660-171", or "1234-ab" in hex.
        int high = value >> 8 & 0xFFFFFF;
        int low = value & 0xFF;
        return hex ? Integer.toHexString(high) + "-" + Integer.toHexString(low) : high + "-" + low;
    }

    public static String formatHighWord16(int value, boolean hex) {
        // Keeps bits 16 to 31, so 0x12345678 gives 4660, or "1234" in hex. The mask removes the
        // sign bits that >> copies in for negative values.
        value = (value >> 16) & 0xFFFF;
        return hex ? Integer.toHexString(value) : Integer.toString(value);
    }

    /**
     * Covers GSM from API 17 and WCDMA from API 18, with MAX_VALUE mapped to -1. LTE areas come
     * from getTac instead, and CDMA gives -1.
     */
    public static int getLac(CellInfo cellInfo) {
        int lac = -1;
        if (cellInfo != null) {
            if (Build.VERSION.SDK_INT >= 17 && cellInfo instanceof CellInfoGsm) {
                lac = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                if (lac == Integer.MAX_VALUE) lac = -1;
            } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                lac = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                if (lac == Integer.MAX_VALUE) lac = -1;
            }
        }

        return lac;
    }

    public static int getLacFromLocation(CellLocation cellLocation) {
        int lac = -1;
        if (cellLocation != null) {
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                lac = gsm.getLac();
                // A GSM LAC of 0 from CellLocation is treated as absent.
                if (lac == 0)
                    lac = -1;
            }
        }

        return lac;
    }

    public static int getNeighborLac(NeighboringCellInfo neighborCellInfo) {
        int lac = -1;
        if (neighborCellInfo != null) {
            lac = neighborCellInfo.getLac();
        }

        return lac;
    }

    public static String formatValue(int value, boolean hex) {
        return hex ? Integer.toHexString(value) : Integer.toString(value);
    }

    /**
     * Returns the LTE tracking area code, with MAX_VALUE mapped to -1. Other cell types and
     * devices below API 17 give -1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getTac(CellInfo cellInfo) {
        int tac = -1;
        if (cellInfo != null && Build.VERSION.SDK_INT >= 17 && cellInfo instanceof CellInfoLte) {
            tac = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
            if (tac == Integer.MAX_VALUE) tac = -1;
        }

        return tac;
    }

    public static int getGsmLac(CellLocation cellLocation) {
        // Unlike getLacFromLocation, a LAC of 0 is returned unchanged here, and any non-GSM
        // location gives -1.
        return cellLocation != null && cellLocation instanceof GsmCellLocation ? ((GsmCellLocation) cellLocation).getLac() : -1;
    }

    /**
     * Negative values print as 32-bit two's complement in hex, so -1 gives "ffffffff" but "-1" in
     * decimal.
     */
    public static String formatHex(int value, boolean hex) {
        return hex ? Integer.toHexString(value) : Integer.toString(value);
    }

    /**
     * Needs API 24 (N), and returns the GSM ARFCN, WCDMA UARFCN or LTE EARFCN. The value is passed
     * through without mapping, so callers can receive the platform's Integer.MAX_VALUE for an
     * unknown channel as well as -1.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int getArfcn(CellInfo cellInfo) {
        int arfcn = -1;
        if (cellInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (cellInfo instanceof CellInfoGsm) {
                    arfcn = ((CellInfoGsm) cellInfo).getCellIdentity().getArfcn();
                } else if (cellInfo instanceof CellInfoWcdma) {
                    arfcn = ((CellInfoWcdma) cellInfo).getCellIdentity().getUarfcn();
                } else if (cellInfo instanceof CellInfoLte) {
                    arfcn = ((CellInfoLte) cellInfo).getCellIdentity().getEarfcn();
                }
            }
        }

        return arfcn;
    }

    /**
     * Only GSM cells on API 24 and up report a BSIC, and everything else gives -1.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int getBsic(CellInfo cellInfo) {
        int bsic = -1;
        if (cellInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (cellInfo instanceof CellInfoGsm) {
                    bsic = ((CellInfoGsm) cellInfo).getCellIdentity().getBsic();
                }
            }
        }

        return bsic;
    }


    /**
     * Returns the cell's ASU level, or 99 when the cell is null or of an unsupported type. For LTE
     * the value comes from the mSignalStrength field through Reflection.getField. If that field is
     * missing or holds 99, the value is taken from the "ss=" token in the strength's toString
     * form.
     */
    public static int getAsuSignal(CellInfo cellInfo) {
        int asu = 99;
        if(cellInfo == null)
            return asu;

        if (Build.VERSION.SDK_INT >= 17 && cellInfo instanceof CellInfoGsm) {
            asu = ((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel();
        } else if (Build.VERSION.SDK_INT >= 17 && cellInfo instanceof CellInfoLte) {
            CellSignalStrengthLte signalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();

            Object signalInt = Reflection.getField(signalStrength, "mSignalStrength");
            if(signalInt != null)
                asu = (int)signalInt;
            else asu = 99;
            // fall back to parsing the "ss=" token of the string form
            if(asu == 99) {
                // Only the second space-separated word is examined. If it is "ss=23", asu becomes
                // 23; a non-numeric value leaves 99, and any other word is logged.
                String[] parts = signalStrength.toString().split(" ");
                String ss = parts[1];
                if(ss != null && ss.startsWith("ss=")) {
                    String[] ssParts = ss.split("=");
                    try {
                        asu = Integer.parseInt(ssParts[1]);
                    } catch (NumberFormatException e) {
                    }
                } else {
                    Crashlytics.logException(new Exception("Unexpected SignalStrength string", new Exception(ss)));
                }
            }
        } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
            asu = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
        } else if (Build.VERSION.SDK_INT >= 17 && cellInfo instanceof CellInfoCdma) {
            asu = ((CellInfoCdma) cellInfo).getCellSignalStrength().getAsuLevel();
        }

        return asu;
    }


    /**
     * A null SignalStrength gives 99, the same "no reading" value that the ASU getters use.
     */
    public static int getGsmSignalStrength(SignalStrength signalStrength) {
        return (signalStrength != null) ? signalStrength.getGsmSignalStrength() : 99;
    }

    public static int getNeighborRssi(NeighboringCellInfo neighborCellInfo) {
        return (neighborCellInfo != null) ? neighborCellInfo.getRssi() : 99;
    }

    /**
     * A CDMA reading of 0 is treated as absent and returned as 99.
     */
    public static int getCdmaDbm(SignalStrength signalStrength) {
        int dbm = 99;
        if(signalStrength != null) {
            dbm = signalStrength.getCdmaDbm();
            if(dbm == 0)
                return 99;
        }
        return dbm;
    }

    /**
     * On API 14 and up it reads the mLteSignalStrength field through Reflection.getField. Below
     * that it parses parts[8], the ninth word of toString, only when there are at least ten words.
     * The result is 99 when nothing usable is found.
     */
    public static int getLteSignalStrength(SignalStrength signalStrength) {
        int lteSignal = 99;
        if(signalStrength != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Object signal = Reflection.getField(signalStrength, "mLteSignalStrength");

                lteSignal = (signal != null) ? (int) signal : 99;
            } else {
                String[] parts = signalStrength.toString().split(" ");
                if (parts.length > 9) {
                    try {
                        // Get LteSignalStrength
                        lteSignal = Integer.parseInt(parts[8]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        return lteSignal;
    }

    /**
     * Converts linearly as dBm = 2 * asu - 113: asu 0 gives -113, 15 gives -83 and 31 gives -51.
     * The 99 sentinel gives 0 instead of a dBm value.
     */
    public static int asuToDbm(int asuSignal) {
        return (asuSignal != 99) ? asuSignal * 2 - 113 : 0;
    }


    /**
     * Replaces only the 99 sentinel with 0 and leaves every other value, including negatives, as
     * it is.
     */
    public static int sanitizeSignal(int signal) {
        return signal != 99 ? signal : 0;
    }

    /**
     * Integer.MAX_VALUE means unknown here, and rsrpToPercent turns it into 0. The text fallback
     * reads parts[9] and keeps it only when it is zero or negative; a positive number leaves
     * MAX_VALUE.
     */
    public static int getLteRsrp(SignalStrength signalStrength) {
        int lteRsrp = Integer.MAX_VALUE;
        if(signalStrength != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Object rsrp = Reflection.getField(signalStrength, "mLteRsrp");

                lteRsrp = (rsrp != null) ? (int) rsrp : Integer.MAX_VALUE;
            } else {
                String[] parts = signalStrength.toString().split(" ");
                if (parts.length > 9) {
                    try {
                        // Get Rsrp signal
                        int parsedRsrp = Integer.parseInt(parts[9]);
                        if (parsedRsrp <= 0) {
                            lteRsrp = parsedRsrp;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        return lteRsrp;
    }

    /**
     * Returns the LTE dBm reading from API 17, and MAX_VALUE for any other case.
     * hasValidRegisteredCell treats MAX_VALUE as no signal.
     */
    public static int getLteDbm(CellInfo cellInfo) {
        int dbm = Integer.MAX_VALUE;

        if (cellInfo != null && Build.VERSION.SDK_INT >= 17 && cellInfo instanceof CellInfoLte) {
            dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
        }

        return dbm;
    }



    /**
     * Scales ASU 0 to 31 onto 0 to 10000 with integer division: 31 gives 10000 and 15 gives 4838.
     * Values above 31 give more than 10000, and 99 or a negative value gives 0.
     */
    public static int asuToPercent(int asu) {
        return asu != 99 && asu >= 0 ? asu * 10000 / 31 : 0;
    }

    /**
     * At -51 dBm or above the result is 10000, and at -113 or below it is 0; in between, -82 gives
     * 31 * 10000 / 62 = 5000.
     */
    public static int dbmToPercent(int dbm) {
        // 99 is tested first, since as a dBm value it would otherwise land in the >= -51 branch
        // and give 10000.
        return dbm != 99 && dbm > -113 ? (dbm >= -51 ? 10000 : (dbm + 113) * 10000 / 62) : 0;
    }

    /**
     * Clamps RSRP to -140..-43 dBm and scales it over that 97 dB span. -140 gives 0, -43 gives
     * 10000, and -100 gives 40 * 10000 / 97 = 4123. MAX_VALUE gives 0 before any clamping.
     */
    public static int rsrpToPercent(int rsrp) {
        if (rsrp == Integer.MAX_VALUE) {
            return 0;
        }
        int MIN = -140; // minimum dbm
        int MAX = -43; // maximum dbm
        int ABS_MAX = MAX - MIN; // dbm range
        if (rsrp < MIN)
            rsrp = MIN;
        if (rsrp > MAX)
            rsrp = MAX;
        return ((rsrp - MIN) * 10000 / ABS_MAX);
    }

    /**
     * Judges only the first registered cell in list order, and only on API 17 and up. It fails on
     * ASU 0 or 99, on ASU 31 for WCDMA, on an unknown dBm for LTE, and on a WCDMA CID of 0, -1 or
     * MAX_VALUE from API 18.
     */
    public static boolean hasValidRegisteredCell(List<CellInfo> allCellInfo) {
        if(allCellInfo == null || allCellInfo.size() == 0)
            return false;

        CellInfo cellInfo = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (CellInfo info : allCellInfo) {
                if (info.isRegistered()) {
                    cellInfo = info;
                    break;
                }
            }
        } else
            return false;

        // The registered cell must report a usable signal and identity
        int asu = getAsuSignal(cellInfo);

        // With no registered cell, cellInfo stays null and getAsuSignal returns 99, so this check
        // also covers that case.
        if (asu == 99 || asu == 0)
            return false;
        if(cellInfo instanceof CellInfoWcdma && asu == 31)
            return false;

        if(cellInfo instanceof CellInfoLte && getLteDbm(cellInfo) == Integer.MAX_VALUE) {
            return false;
        }

        // A WCDMA cell with a cell id of 0, -1 or Integer.MAX_VALUE (unavailable) is rejected.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
            if(((CellInfoWcdma)cellInfo).getCellIdentity().getCid() == 0 || ((CellInfoWcdma)cellInfo).getCellIdentity().getCid() == -1
                    || ((CellInfoWcdma)cellInfo).getCellIdentity().getCid() == Integer.MAX_VALUE)
                return false;
        }

        return true;
    }    
}
