/*
 * Copies status readings reported for a Bluetooth device onto the stored Hub or Beacon record that
 * has the same address. These readings are connectivity, battery, RSSI, serial number, firmware
 * version, firmware build and state. Each public setter first returns early on a null device. It
 * then picks the record type from the device's runtime class: a Hub is looked up through
 * HubDataManager and a Beacon through BeaconDataManager, both resolved from the Injector with the
 * held context. A device of any other type is ignored, and an address with no stored record causes
 * no change. Battery values 255, 254 and 253 are status codes for charged, charging and
 * discharging, and the two battery setters guard which of them may overwrite what is stored.
 */
package com.torsatia.android.findsterduo.helper;

import android.content.Context;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.BattState;

import org.droidparts.Injector;

/**
 * Helper class for the {@link BluetoohFindsterDevice}
 */
public class BluetoohFindsterDeviceHelper {

    /**
     * This context is only used to resolve the data managers through the Injector on each call, so
     * it must stay valid for as long as the helper is in use.
     */
    private Context context;

    public BluetoohFindsterDeviceHelper(Context context) {
        this.context = context;
    }

    /**
     * Looks up the record by address on every call; nothing is cached between calls.
     */
    public void setConnectivity(BluetoohFindsterDevice device, int connectivityState) {

        if (device == null) {
            return;
        }

        // The Hub check runs before the Beacon check, so an object that passes both instanceof
        // tests is treated as a hub.
        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());

            if (hub != null) {
                hub.setConnectivity(connectivityState);
            }
        } else if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());

            if (beacon != null) {
                beacon.setConnectivity(connectivityState);
            }
        }
    }

    public void setBattery(BluetoohFindsterDevice device, int batteryState) {
        if (device == null) {
            return;
        }

        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());

            if (hub != null) {
                // While a record holds 254 (charging), plain battery readings are dropped. For
                // example, a stored 254 with a reading of 80 stays 254, while a stored 255 or 253
                // is replaced by 80.
                if (hub.getBattery() != 254) {
                    hub.setBattery(batteryState);
                }
            }
        } else if (isFindster(device)) {
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());
            if (beacon != null) {
                if (beacon.getBattery() != 254) {
                    beacon.setBattery(batteryState);
                }
            }
        }
    }

    /**
     * Turns the charging and discharging flags into one status code and writes it to the record,
     * subject to the guard below.
     */
    public void setBatteryStatus(BluetoohFindsterDevice device,
                                 BattState.Present present,
                                 BattState.Discharging discharging,
                                 BattState.Charging charging,
                                 BattState.Level level) {

        if (device == null) {
            return;
        }

        int state = 0;
        // The mapping works like this: not charging and not discharging gives 255, charging and
        // not discharging gives 254, and discharging gives 253 whatever the charging flag says. So
        // if both flags report activity at once, the result is 253.
        if ((charging == BattState.Charging.Not_Charging) && (discharging == BattState.Discharging.Not_Discharging)) {
            //Charged state
            state = 255;
        } else if ((charging == BattState.Charging.Charging) && (discharging == BattState.Discharging.Not_Discharging)) {
            //Charging state
            state = 254;
        } else if (discharging == BattState.Discharging.Discharging) {
            //Discharging state
            state = 253;
        } else {
            // Any other combination returns without writing anything. This includes the case where
            // discharging is not one of the compared constants.
            return;
        }

        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());

            if (hub != null) {
                // The values 255 and 254 are always written. 253 is written only over a stored 254
                // or 255, so a stored plain level such as 80 stays 80, while a stored 255 becomes
                // 253.
                if ((state == 253) && isChargingOrCharged(hub.getBattery())) {
                    hub.setBattery(state);
                } else if (state != 253) {
                    hub.setBattery(state);
                }
            }
        } else if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());

            if (beacon != null) {
                //Discharging only replaces a charged/charging state
                if ((state == 253) && (isChargingOrCharged(beacon.getBattery()))) {
                    // This branch follows the same rule as the hub branch above.
                    beacon.setBattery(state);
                } else if (state != 253) {
                    beacon.setBattery(state);
                }
            }
        }
    }

    public void setRssi(BluetoohFindsterDevice device, int rssi) {

        if (device == null) {
            return;
        }

        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());

            if (hub != null) {
                hub.setRssi(rssi);
            }
        } else if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());

            if (beacon != null) {
                beacon.setRssi(rssi);
            }
        }
    }

    public void setSerialNumber(BluetoohFindsterDevice device, String serialNumber) {
        // TextUtils.isEmpty covers both null and "", so a blank reading never overwrites a stored
        // serial number.
        if (device == null || TextUtils.isEmpty(serialNumber)) {
            return;
        }

        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());

            if (hub != null) {
                hub.setSerialNumber(serialNumber);
            }

        } else if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());

            if (beacon != null) {
                beacon.setSerialNumber(serialNumber);
            }
        }

    }


    public void setFWVersion(BluetoohFindsterDevice device, String FWVersion) {
        // Null or empty version strings are skipped, so a blank reading never clears a stored
        // firmware version.
        if (device == null || TextUtils.isEmpty(FWVersion)) {
            return;
        }

        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());
            if (hub != null) {
                hub.setFwVersion(FWVersion);
            }

        } else if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());
            if (beacon != null) {
                beacon.setFwVersion(FWVersion);
            }
        }
    }

    /**
     * Unlike the string setters, this one does not check the value itself, so a null build number
     * is passed on to the record as it is.
     */
    public void setFWBuildNumber(BluetoohFindsterDevice device, Integer FWBuildNumber) {
        if (device == null) {
            return;
        }

        if (isGuardian(device)) {
            //Get the hub
            Hub hub = Injector.getDependency(context, HubDataManager.class).getHubByAddress(device.getAddress());

            if (hub != null) {
                hub.setFwBuildNumber(FWBuildNumber);
            }

        } else if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());
            if (beacon != null) {
                beacon.setFwBuildNumber(FWBuildNumber);
            }
        }
    }

    // beacon specific
    public void changeDeviceState(BluetoohFindsterDevice device, int state) {

        if (device == null) {
            return;
        }

        // Only beacons carry this state. A Hub device falls through without any change.
        if (isFindster(device)) {
            //Get the beacon
            Beacon beacon = Injector.getDependency(context, BeaconDataManager.class).getBeaconByAddress(device.getAddress());

            if (beacon != null) {
                beacon.setState(state);
            }
        }
    }

    // =============================================================================================
    // ======================================= PRIVATE =============================================
    // =============================================================================================

    private boolean isGuardian(BluetoohFindsterDevice device) {
        return (device instanceof Hub);
    }

    private boolean isFindster(BluetoohFindsterDevice device) {
        return (device instanceof Beacon);
    }

    /**
     * 255 and 254 are the charged and charging codes that setBatteryStatus writes.
     */
    private boolean isChargingOrCharged(int state) {
        return (state == 255 || state == 254);
    }

}
