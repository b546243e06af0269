/*
 * Holds one reading reported for a sensor kind and device ID, and formats it for logging. The
 * sensor-only and timeout constructors start every reading at -1 and the location at null, and
 * only the full constructor fills them in. The timeout constructor reuses the sensor-only one, so
 * a timeout packet carries an ID and a timeout value but no readings. toString picks which fields
 * to print from the sensor kind.
 */
package com.torsatia.android.findsterduo.utils;

import com.torsatia.android.findsterduo.bluetooth.Sensor;

public class Packet {
    /**
     * Chooses the branch in toString; values outside the four handled cases fall back to Object's
     * default text.
     */
    private Sensor sensor;
    private int deviceID;
    /**
     * Only the three-argument constructor sets this to something other than 0; timeout() treats
     * any non-zero value, such as 5 or -1, as true.
     */
    private int timeout;
    private LL ll_value;
    private int acc_value;
    private int key_value;
    private int connectivity_value;
    private int battery_value;
    private int fix_value;
    private int rssi_value;
    private int sf_value;
    private int pwr_value;
    private int gps_accuracy;
    private int paws_value;

    /**
     * Every reading starts at -1, the location at null and the device ID at -1, so a packet built
     * this way prints -1 or "null" for each field.
     */
    public Packet(Sensor sensor){
        this.sensor = sensor;

        deviceID = -1;
        timeout = 0;

        ll_value = null;
        acc_value = -1;
        key_value = -1;
        connectivity_value = -1;
        battery_value = -1;
        fix_value = -1;
        rssi_value = -1;
        sf_value = -1;
        pwr_value = -1;
        gps_accuracy = -1;
        paws_value = -1;
    }

    /**
     * Copies every reading as given; timeout is always 0 here, so timeout() returns false for
     * these packets.
     */
    public Packet(Sensor sensor, int deviceID,
                  LL latLng_value, int accelerometer_value,
                  int key_value, int connectivity_value, int battery_value,
                  int gps_fix_value, int current_rssi, int current_sf, int current_pwr,
                  int gps_accuracy, int paws_value){
        this.sensor = sensor;

        this.deviceID = deviceID;
        this.timeout = 0;

        this.ll_value = latLng_value;
        this.acc_value = accelerometer_value;
        this.key_value = key_value;
        this.connectivity_value = connectivity_value;
        this.battery_value = battery_value;
        this.fix_value = gps_fix_value;
        this.rssi_value = current_rssi;
        this.sf_value = current_sf;
        this.pwr_value = current_pwr;
        this.gps_accuracy = gps_accuracy;
        this.paws_value = paws_value;
    }

    /**
     * Calls the sensor-only constructor first so all readings keep their -1 and null defaults,
     * then overwrites only the ID and timeout.
     */
    public Packet(Sensor sensor, int deviceID, int timeout){
        this(sensor);

        this.deviceID = deviceID;
        this.timeout = timeout;
    }


    public int getDeviceID() { return this.deviceID; }
    public boolean timeout() { return this.timeout != 0; }

    public LL getLatLng() { return this.ll_value; }
    public int getAccValue() { return this.acc_value; }
    public int getKeyValue() { return this.key_value; }
    public int getConnectivityValue() { return this.connectivity_value; }
    public int getBattValue() { return this.battery_value; }
    public int getFixValue() { return this.fix_value; }
    public int getRssiValue() { return this.rssi_value; }
    public int getSF() { return this.sf_value; }
    public int getPWR() { return this.pwr_value; }
    public int getGPSAccuracy() { return this.gps_accuracy; }
    public int getPaws() { return this.paws_value; }

    @Override
    public String toString(){
        // Switching on a null sensor throws NullPointerException, so every constructor needs a
        // non-null sensor for toString to work.
        switch (sensor){



            case ACCELEROMETER:
                return "ACC - ID: " + this.deviceID + ", TimeOut: " + this.timeout +
                        ", value: " + this.acc_value +
                        ", paws: " + this.paws_value;

            case COMM:
                // ID 0 prints only the battery; any other ID, including the -1 default, prints the
                // connectivity, RSSI, SF and power fields as well.
                if(this.deviceID == 0){
                    return "COMM - ID: " + this.deviceID + ", TimeOut: " + this.timeout +
                            ", battery: " + this.battery_value;
                }else{
                    return "COMM - ID: " + this.deviceID + ", TimeOut: " + this.timeout +
                            ", connectivity: " + this.connectivity_value +
                            ", battery: " + this.battery_value +
                            ", rssi: " + this.rssi_value +
                            ", sf: " + this.sf_value +
                            ", pwr: " + this.pwr_value
                            ;
                }

            case KEYS:
                return "KEY - ID: " + this.deviceID + ", TimeOut: " + this.timeout +
                        ", value: " + this.key_value;

            case GPS:
                // timeout packets carry no location
                return "GPS - ID: " + this.deviceID + ", TimeOut: " + this.timeout +
                        ", value: " + String.valueOf(this.ll_value) +
                        ", Fix:" + this.fix_value +
                        ", Accuracy: " + this.gps_accuracy
                ;

            default:
                // Reached for any sensor kind not listed above, giving the class name and hash
                // code.
                return super.toString();

        }
    }

}
