/*
 * Holds everything one report carries: its ids and status, time and position, the customer, and a
 * snapshot of the radio (serving cell, CDMA station, signal, neighbour cells) that
 * NetworkInfoUtils fills in. Comments and neighbour cells live in lists that start empty. They
 * stay non-null unless setComments is given null. The -1 defaults mark fields the radio could not
 * give; other numbers default to 0.
 */
package com.evrafen.celreport.pojos;

import java.util.LinkedList;

/**
 * A network problem report. Psc, mcc, mnc, pci, tac and timing advance are -1 when unknown;
 * the request leaves them out then.
 */
public class Report {

    private int mId;
    private int mTempId;
    private int mStatus;
    private int mUniversalStatus;
    private String mDatetime;
    private String mCode;
    /**
     * Plain doubles with no unit or range check here.
     */
    private double mHorizontalAccuracy;
    private double mLat;
    private double mLon;
    private String mLocation;
    private String mIdCustomer;
    private boolean mWifi;
    /**
     * NetworkInfoUtils sets these to names such as "GSM" or "LTE". It uses "NONE" and "UNKNOWN"
     * when the phone gives nothing, so after filling neither is null.
     */
    private String mTelephoneType;
    private String mNetworkType;
    /**
     * Unlike psc and the fields after it, these two default to 0, yet NetworkInfoUtils may set
     * them to -1 through known(). For an LTE serving cell taken from the cell list they hold the
     * CI and the TAC.
     */
    private int mCellIdentifier;
    private int mLocalAreaCode;
    /**
     * Set only from a GsmCellLocation or a registered UMTS cell, so it stays -1 when the serving
     * cell comes from an LTE or CDMA entry.
     */
    private int mPsc = -1;
    private int mMcc = -1;
    private int mMnc = -1;
    /**
     * Pci, tac and timing advance come only from a registered LTE cell, so on other networks they
     * stay -1.
     */
    private int mPci = -1;
    private int mTac = -1;
    private int mTimingAdvance = -1;
    /**
     * Copied from ApplicationCelreport by NetworkInfoUtils; it stays 0 when the application object
     * is of another class.
     */
    private int mSignalStrength;
    /**
     * CDMA base station fields. Latitude and longitude are in degrees after NetworkInfoUtils
     * divides by 14400, and stay 0 when the radio reports them unavailable.
     */
    private int mStationId;
    private double mStationLatitude;
    private double mStationLongitude;
    private int mNetworkId;
    private int mSystemId;
    /**
     * getComments hands out this list itself, so changes made through it change the report.
     */
    private LinkedList<Comment> mComments = new LinkedList<Comment>();
    /**
     * There is no setter; NetworkInfoUtils adds neighbours to the list that getNeighboringCellInfo
     * returns.
     */
    private LinkedList<NeighborCellInfo> mNeighboringCellInfo = new LinkedList<NeighborCellInfo>();

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getTempId() {
        return mTempId;
    }

    public void setTempId(int tempId) {
        this.mTempId = tempId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getUniversalStatus() {
        return mUniversalStatus;
    }

    public void setUniversalStatus(int universalStatus) {
        this.mUniversalStatus = universalStatus;
    }

    public String getDatetime() {
        return mDatetime;
    }

    public void setDatetime(String datetime) {
        this.mDatetime = datetime;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public double getHorizontalAccuracy() {
        return mHorizontalAccuracy;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.mHorizontalAccuracy = horizontalAccuracy;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        this.mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        this.mLon = lon;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getIdCustomer() {
        return mIdCustomer;
    }

    public void setIdCustomer(String idCustomer) {
        this.mIdCustomer = idCustomer;
    }

    public boolean isWifi() {
        return mWifi;
    }

    public void setWifi(boolean wifi) {
        this.mWifi = wifi;
    }

    public String getTelephoneType() {
        return mTelephoneType;
    }

    public void setTelephoneType(String telephoneType) {
        this.mTelephoneType = telephoneType;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(String networkType) {
        this.mNetworkType = networkType;
    }

    public int getCellIdentifier() {
        return mCellIdentifier;
    }

    public void setCellIdentifier(int cellIdentifier) {
        this.mCellIdentifier = cellIdentifier;
    }

    public int getLocalAreaCode() {
        return mLocalAreaCode;
    }

    public void setLocalAreaCode(int localAreaCode) {
        this.mLocalAreaCode = localAreaCode;
    }

    public int getPsc() {
        return mPsc;
    }

    public void setPsc(int psc) {
        this.mPsc = psc;
    }

    public int getMcc() {
        return mMcc;
    }

    public void setMcc(int mcc) {
        this.mMcc = mcc;
    }

    public int getMnc() {
        return mMnc;
    }

    public void setMnc(int mnc) {
        this.mMnc = mnc;
    }

    public int getPci() {
        return mPci;
    }

    public void setPci(int pci) {
        this.mPci = pci;
    }

    public int getTac() {
        return mTac;
    }

    public void setTac(int tac) {
        this.mTac = tac;
    }

    public int getTimingAdvance() {
        return mTimingAdvance;
    }

    public void setTimingAdvance(int timingAdvance) {
        this.mTimingAdvance = timingAdvance;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.mSignalStrength = signalStrength;
    }

    public int getStationId() {
        return mStationId;
    }

    public void setStationId(int stationId) {
        this.mStationId = stationId;
    }

    public double getStationLatitude() {
        return mStationLatitude;
    }

    public void setStationLatitude(double stationLatitude) {
        this.mStationLatitude = stationLatitude;
    }

    public double getStationLongitude() {
        return mStationLongitude;
    }

    public void setStationLongitude(double stationLongitude) {
        this.mStationLongitude = stationLongitude;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(int networkId) {
        this.mNetworkId = networkId;
    }

    public int getSystemId() {
        return mSystemId;
    }

    public void setSystemId(int systemId) {
        this.mSystemId = systemId;
    }

    public LinkedList<Comment> getComments() {
        return mComments;
    }

    public void setComments(LinkedList<Comment> comments) {
        this.mComments = comments;
    }

    public LinkedList<NeighborCellInfo> getNeighboringCellInfo() {
        return mNeighboringCellInfo;
    }
}
