/*
 * Holds one neighbour cell as NetworkInfoUtils builds it from an unregistered getAllCellInfo
 * entry.
 */
package com.evrafen.celreport.pojos;

/**
 * A neighbour cell seen by the radio when a report was made. The type is the network type name
 * ("GSM", "UMTS", "LTE"...).
 */
public class NeighborCellInfo {

    private String mType;
    /**
     * For LTE, cid holds the CI, lac the TAC and psc the PCI; GSM has no psc and always gets -1,
     * and any value the radio lacks is -1.
     */
    private int mCid;
    private int mLac;
    private int mPsc;
    /**
     * Filled with the asu level, not a dBm value.
     */
    private int mRssi;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        this.mCid = cid;
    }

    public int getLac() {
        return mLac;
    }

    public void setLac(int lac) {
        this.mLac = lac;
    }

    public int getPsc() {
        return mPsc;
    }

    public void setPsc(int psc) {
        this.mPsc = psc;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }
}
