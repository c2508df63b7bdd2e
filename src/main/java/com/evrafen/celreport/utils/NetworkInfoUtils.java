/*
 * Reads the radio state from TelephonyManager and writes it into a Report in one pass. Phone and
 * network type come first, then MCC and MNC from the registered network's operator string. The
 * serving cell comes from getCellLocation and, only when that gives nothing, from a registered
 * entry of getAllCellInfo. The same loop takes LTE-only values from registered LTE cells and turns
 * every unregistered GSM, UMTS or LTE entry into a neighbour.
 */
package com.evrafen.celreport.utils;

import android.content.Context;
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
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.evrafen.celreport.ApplicationCelreport;
import com.evrafen.celreport.pojos.NeighborCellInfo;
import com.evrafen.celreport.pojos.Report;

import java.util.List;

/**
 * Fills a report with the radio data of the phone: phone and network type, the serving cell,
 * MCC/MNC, the LTE values, the signal strength and the neighbour cells. Data the phone does not
 * give (no SIM, no permission, no radio) is left out; phone and network type are never null.
 */
public class NetworkInfoUtils {

    /** Value of cell data the radio does not know. */
    private static final int UNKNOWN = -1;

    /** CDMA base station coordinates come in quarter seconds: 4 * 3600 per degree. */
    private static final double CDMA_UNITS_PER_DEGREE = 14400.0;

    /**
     * Expects a new report or one at its defaults: neighbours are appended to its list, and fields
     * the phone cannot give keep whatever the report already held.
     */
    public static void fillReportNetworkInfo(Context context, Report report) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        report.setTelephoneType(getPhoneTypeName(telephonyManager.getPhoneType()));
        report.setNetworkType(getNetworkTypeName(getNetworkType(telephonyManager)));

        // MCC and MNC of the registered network, "26801" gives 268 and 1
        String operator = telephonyManager.getNetworkOperator();
        // A string shorter than five characters leaves mcc and mnc as they were (-1 on a new
        // report); "310260" gives 310 and 260, since the MNC is all the text after the first three
        // digits.
        if (operator != null && operator.length() >= 5) {
            try {
                // If the MCC parses but the MNC does not, the MCC is kept and only the MNC stays
                // as it was.
                report.setMcc(Integer.parseInt(operator.substring(0, 3)));
                report.setMnc(Integer.parseInt(operator.substring(3)));
            } catch (NumberFormatException e) {
                // left unknown
            }
        }

        // A null location, or one of another class, gives false and falls through to the cell list
        // below.
        boolean servingCellKnown = fillServingCell(report, getCellLocation(telephonyManager));

        List<CellInfo> cells = getAllCellInfo(telephonyManager);
        if (cells != null) {
            for (CellInfo cell : cells) {
                // Only the first registered cell that fillServingCell recognises fills the serving
                // cell. Every registered LTE cell overwrites pci, tac and timing advance, though,
                // so with two registered LTE cells the last one wins.
                if (cell.isRegistered()) {
                    if (!servingCellKnown) {
                        servingCellKnown = fillServingCell(report, cell);
                    }
                    if (cell instanceof CellInfoLte) {
                        CellInfoLte lte = (CellInfoLte) cell;
                        report.setPci(known(lte.getCellIdentity().getPci()));
                        report.setTac(known(lte.getCellIdentity().getTac()));
                        report.setTimingAdvance(known(lte.getCellSignalStrength()
                                .getTimingAdvance()));
                    }
                } else {
                    // Unregistered CDMA entries and other radio types give null and are not
                    // listed.
                    NeighborCellInfo neighbor = getNeighborCellInfo(cell);
                    if (neighbor != null) {
                        report.getNeighboringCellInfo().add(neighbor);
                    }
                }
            }
        }

        Context appContext = context.getApplicationContext();
        // A context whose application is of another class leaves signal strength at its previous
        // value instead of throwing ClassCastException.
        if (appContext instanceof ApplicationCelreport) {
            report.setSignalStrength(((ApplicationCelreport) appContext).getSignalStrength());
        }
    }

    /**
     * Fills cell id, LAC and PSC of a GSM/UMTS cell, or the base station of a CDMA cell. Returns
     * false when the location holds neither.
     */
    @SuppressWarnings("deprecation")
    private static boolean fillServingCell(Report report, CellLocation cellLocation) {
        // A GsmCellLocation's cid, lac and psc are stored as the phone gives them, without passing
        // through known().
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) cellLocation;
            report.setCellIdentifier(gsm.getCid());
            report.setLocalAreaCode(gsm.getLac());
            report.setPsc(gsm.getPsc());
            return true;
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
            // CDMA data fills only the station fields and leaves cell id, LAC and PSC untouched.
            fillCdmaStation(report, cdma.getBaseStationId(), cdma.getBaseStationLatitude(),
                    cdma.getBaseStationLongitude(), cdma.getNetworkId(), cdma.getSystemId());
            return true;
        }
        return false;
    }

    /**
     * Same as above, from the registered entry of getAllCellInfo.
     */
    private static boolean fillServingCell(Report report, CellInfo cell) {
        // GSM has no PSC, so psc keeps its earlier value here.
        if (cell instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
            report.setCellIdentifier(known(identity.getCid()));
            report.setLocalAreaCode(known(identity.getLac()));
            return true;
        } else if (cell instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
            report.setCellIdentifier(known(identity.getCid()));
            report.setLocalAreaCode(known(identity.getLac()));
            report.setPsc(known(identity.getPsc()));
            return true;
        } else if (cell instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
            report.setCellIdentifier(known(identity.getCi()));
            // For LTE the CI goes into the cell identifier and the TAC into the LAC slot; psc is
            // not set.
            report.setLocalAreaCode(known(identity.getTac()));
            return true;
        } else if (cell instanceof CellInfoCdma) {
            CellIdentityCdma identity = ((CellInfoCdma) cell).getCellIdentity();
            fillCdmaStation(report, identity.getBasestationId(), identity.getLatitude(),
                    identity.getLongitude(), identity.getNetworkId(), identity.getSystemId());
            return true;
        }
        return false;
    }

    private static void fillCdmaStation(Report report, int stationId, int latitude,
            int longitude, int networkId, int systemId) {
        report.setStationId(stationId);
        // Integer.MAX_VALUE marks an unknown position, and both coordinates must be known or
        // neither is stored; for example 576000 quarter seconds / 14400 gives 40.0 degrees.
        if (latitude != Integer.MAX_VALUE && longitude != Integer.MAX_VALUE) {
            report.setStationLatitude(latitude / CDMA_UNITS_PER_DEGREE);
            report.setStationLongitude(longitude / CDMA_UNITS_PER_DEGREE);
        }
        report.setNetworkId(networkId);
        report.setSystemId(systemId);
    }

    /**
     * A neighbour from a GSM, UMTS or LTE entry of getAllCellInfo; null for other radios. The
     * rssi is the signal level in asu.
     */
    private static NeighborCellInfo getNeighborCellInfo(CellInfo cell) {
        // Made before the type test; for an unsupported type it is dropped and null is returned.
        NeighborCellInfo neighbor = new NeighborCellInfo();
        if (cell instanceof CellInfoGsm) {
            CellInfoGsm gsm = (CellInfoGsm) cell;
            neighbor.setType("GSM");
            neighbor.setCid(known(gsm.getCellIdentity().getCid()));
            neighbor.setLac(known(gsm.getCellIdentity().getLac()));
            neighbor.setPsc(UNKNOWN);
            neighbor.setRssi(gsm.getCellSignalStrength().getAsuLevel());
        } else if (cell instanceof CellInfoWcdma) {
            CellInfoWcdma wcdma = (CellInfoWcdma) cell;
            neighbor.setType("UMTS");
            neighbor.setCid(known(wcdma.getCellIdentity().getCid()));
            neighbor.setLac(known(wcdma.getCellIdentity().getLac()));
            neighbor.setPsc(known(wcdma.getCellIdentity().getPsc()));
            neighbor.setRssi(wcdma.getCellSignalStrength().getAsuLevel());
        } else if (cell instanceof CellInfoLte) {
            CellInfoLte lte = (CellInfoLte) cell;
            neighbor.setType("LTE");
            neighbor.setCid(known(lte.getCellIdentity().getCi()));
            neighbor.setLac(known(lte.getCellIdentity().getTac()));
            neighbor.setPsc(known(lte.getCellIdentity().getPci()));
            // The asu level is kept as the radio gives it, on that radio type's own scale.
            neighbor.setRssi(lte.getCellSignalStrength().getAsuLevel());
        } else {
            return null;
        }
        return neighbor;
    }

    /**
     * The value, or -1 when the radio reports it unavailable.
     */
    private static int known(int value) {
        // CellInfo.UNAVAILABLE is Integer.MAX_VALUE, so a missing cid becomes -1, which matches
        // the Report and NeighborCellInfo defaults.
        return value == CellInfo.UNAVAILABLE ? UNKNOWN : value;
    }

    /**
     * The data network type; when there is no data connection, the voice network type.
     */
    private static int getNetworkType(TelephonyManager telephonyManager) {
        try {
            int type = telephonyManager.getDataNetworkType();
            // With no data connection the data type is unknown, so the voice type names the
            // network instead; if both are unknown the name is "UNKNOWN".
            if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                type = telephonyManager.getVoiceNetworkType();
            }
            return type;
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    @SuppressWarnings("deprecation")
    private static CellLocation getCellLocation(TelephonyManager telephonyManager) {
        try {
            // This can also return null when there is no location; both cases send the caller on
            // to getAllCellInfo.
            return telephonyManager.getCellLocation();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static List<CellInfo> getAllCellInfo(TelephonyManager telephonyManager) {
        try {
            // A null list, from the API or from a SecurityException, skips the serving-cell
            // fallback, the LTE values and the neighbours together.
            return telephonyManager.getAllCellInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static String getPhoneTypeName(int phoneType) {
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_GSM:
            return "GSM";
        case TelephonyManager.PHONE_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.PHONE_TYPE_SIP:
            return "SIP";
        default:
            // PHONE_TYPE_NONE and any unlisted type both give "NONE".
            return "NONE";
        }
    }

    private static String getNetworkTypeName(int networkType) {
        // These are the names stored as the report's network type; any type not listed gives
        // "UNKNOWN".
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "UMTS";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return "HSPA";
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return "HSPA+";
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO_0";
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO_A";
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return "EVDO_B";
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "iDEN";
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return "eHRPD";
        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";
        case TelephonyManager.NETWORK_TYPE_GSM:
            return "GSM";
        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            return "TD_SCDMA";
        case TelephonyManager.NETWORK_TYPE_IWLAN:
            return "IWLAN";
        case TelephonyManager.NETWORK_TYPE_NR:
            return "NR";
        default:
            return "UNKNOWN";
        }
    }
}
