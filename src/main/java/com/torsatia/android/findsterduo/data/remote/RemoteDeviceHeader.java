/*
 * Takes the five device and app description fields from a newly built RemoteDevice when
 * constructed, leaving a plain object that carries only those values.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteDeviceHeader {
    
    public String device_identifier;
    public String device_os;		//OS
    public String device_model;
    public String device_os_version;	//OS version
    public String app_version; //App version

    public RemoteDeviceHeader(){

        // Each header builds its own RemoteDevice and reads its fields once, so later reassignment
        // of that device's fields does not change the header.
        RemoteDevice remoteDevice = new RemoteDevice();

        device_identifier = remoteDevice.device_identifier;
        device_os = remoteDevice.device_os;
        device_os_version = remoteDevice.device_os_version;
        device_model = remoteDevice.device_model;
        app_version = remoteDevice.app_version;
    }

    
}
