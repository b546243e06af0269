/*
 * Describes a Serializable device record with identity, address, version and network fields,
 * setters for some of them, and three methods that put properties into a map the caller supplies.
 */
package com.torsatia.android.findsterduo.interfaces;

import java.io.Serializable;
import java.util.Map;

/**
 * Extending Serializable requires the non-transient fields of implementations to be serializable
 * too.
 */
public interface BluetoohFindsterDevice extends Serializable {

    long getRemoteId();

    String getSerialNumber();

    void setSerialNumber(String SerialNumber);

    String getSecret();

    byte getDeviceType();

    String getAddress();

    String getFwVersion();

    String getFullDescription();

    void setFwVersion(String m_strFwVersion);

    Integer getBatteryProfile();

    void setBatteryProfile(Integer iBatteryProfile);

    Integer getFwBuildNumber();

    void setFwBuildNumber(Integer iFwBuildNumber);

    String getFwFullVersion();

    void setNetworkId(int iNetworkId);

    int getModel();

    String getBootAddress();

    /**
     * Returns long, though setNetworkId takes an int.
     */
    public long getNetworkId();

    /**
     * Same map-argument pattern as the two methods below.
     */
    Map<String, Object> getDeviceProperties(Map<String, Object> OutMap);

    Map<String, Object> getDeviceConnectionProperties(Map<String, Object> OutMap);

    Map<String, Object> getDeviceStateProperties(Map<String, Object> OutMap);
}
