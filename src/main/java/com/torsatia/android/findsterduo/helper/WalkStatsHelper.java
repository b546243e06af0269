/*
 * Builds one analytics event that sums up a walk from a copy of its captured packets, plus the BLE
 * drop count, the device reset count and the reset reason. generateWalkEvent asks getWalkStatsMap
 * for figures derived from the packets, starting from the beacon's device properties. If that map
 * is null because there are too few packets, nothing is sent. Otherwise it adds the drop and reset
 * figures and passes the map to the shared tracker under category walk_statistics.
 */
package com.torsatia.android.findsterduo.helper;

import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.MazePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper class to generate walk statistics.
 * This class generates a key value map from walk data, then submits it as a new analytics event.
 * The category of this event is walk_statistics
 */
public class WalkStatsHelper {

    private final List<MazePacket> packetList;
    private final int bleDropCount;
    private final int resetCount;
    private final String resetReason;

    /**
     * Constructor
     *
     * @param packetList      List of packets captured during this walk.
     * @param bleDropCount    The total number of times the BLE connection was lost.
     * @param resetCount      The total number of times the device reset.
     * @param resetReason     The reason why device reset.
     */
    public WalkStatsHelper(List<MazePacket> packetList, int bleDropCount, int resetCount, String resetReason) {
        // The list is copied, so later changes to the caller's list do not change the stats.
        this.packetList = new ArrayList<>(packetList);
        this.bleDropCount = bleDropCount;
        this.resetCount = resetCount;
        this.resetReason = resetReason;
    }

    /**
     * Generate walk statistics map from walk data, submit it as an analytics event
     *
     * @param walkData walk data containing metadata for current walk
     */
    public void generateWalkEvent(WalkData walkData) {

        // The beacon whose device properties seed the map comes from walkData.torsaTia().
        Map<String, Object> walkStatsMap = getWalkStatsMap(walkData, walkData.torsaTia());
        if (walkStatsMap == null) {
            return;
        }

        walkStatsMap.put("ble_drop_count", bleDropCount);
        walkStatsMap.put("device_reset_count", resetCount);
        // The reason is only sent when at least one reset happened.
        if (resetCount > 0) {
            walkStatsMap.put("device_reset_reason", resetReason);
        }

        AnalyticsBuilder builder = new AnalyticsBuilder("").setCategory("walk_statistics").setProperties(walkStatsMap);
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    private Map<String, Object> getWalkStatsMap(WalkData walkData, Beacon beacon) {
        // With fewer than 6 packets the walk is not reported at all, and generateWalkEvent returns
        // without tracking.
        if (packetList == null || this.packetList.size() < 6) {
            return null;
        }

        Map<String, Object> walkStatsMap = new HashMap<>(beacon.getDeviceProperties(null));
        walkStatsMap.put("walk_uid", walkData.getUid());
        // The first packet's date marks the walk start, so the list is taken to be in time order.
        walkStatsMap.put("walk_start_ts", packetList.get(0).getDate().toString());

        long start = packetList.get(0).getDate().getTime();
        // The difference in milliseconds is divided and truncated to whole seconds, e.g. 0 ms to
        // 125500 ms gives 125.
        walkStatsMap.put("walk_duration", (int) ((packetList.get(packetList.size() - 1).getDate().getTime() - start) / 1000));

        Long deltaTime;
        MazePacket firstFixPacket = null;
        Double distanceMin = Double.MAX_VALUE;
        Double distanceMax = Double.MIN_VALUE;
        double distanceSum = 0;
        double distanceCount = 0;

        // -1 means no poll packet has been seen yet, so battery values are only reported when one
        // exists.
        int startBatt = -1;
        int endBatt = -1;

        int crcCount = 0;
        int bleCount = 0;
        int arrayBLERssiCount = 0;
        int mazeCount = 0;
        int arrayMazeRssiCount = 0;
        int toutCount = 0;
        int arrayAccCount = 0;

        int satelliteMin = Integer.MAX_VALUE;
        int satelliteMax = Integer.MIN_VALUE;
        int satelliteSum = 0;
        int satelliteCurrent;

        float bleRssiMin = Float.MAX_VALUE;
        float bleRssiMax = Float.MIN_VALUE;
        float bleRssiCurrent;
        float bleRssiSum = 0;

        float mazeRssiMin = Float.MAX_VALUE;
        float mazeRssiMax = Float.MIN_VALUE;
        float mazeRssiCurrent;
        float mazeRssiSum = 0;

        // A packet counts only in its first matching class: crc, then timeout, then poll. Only
        // poll packets feed the battery, satellite, RSSI and distance figures.
        for (MazePacket packet : packetList) {
            if (packet.crc()) {
                crcCount++;
            } else if (packet.timeout()) {
                toutCount++;
            } else if (packet.poll()) {
                // The start battery is the first poll packet's value, and the end battery is
                // overwritten by each later one.
                if (startBatt == -1) {
                    startBatt = packet.getBattValue();
                }
                endBatt = packet.getBattValue();

                // Only the earliest packet with a fix is kept for time-to-first-fix. Satellite
                // figures come from poll packets without a fix.
                if (packet.hasFix()) {
                    if (firstFixPacket == null) {
                        firstFixPacket = packet;
                    }
                } else {
                    satelliteCurrent = packet.getAccuracy();
                    satelliteMin = Math.min(satelliteCurrent, satelliteMin);
                    satelliteMax = Math.max(satelliteCurrent, satelliteMax);
                    satelliteSum += satelliteCurrent;
                    arrayAccCount++;
                }

                // Each poll packet counts as either BLE or maze. Its signal is taken from
                // getBleRssi or getLqi and stored as an absolute value.
                if (packet.ble()) {
                    bleCount++;
                    bleRssiCurrent = Math.abs(packet.getBleRssi());
                    bleRssiMin = Math.min(bleRssiCurrent, bleRssiMin);
                    bleRssiMax = Math.max(bleRssiCurrent, bleRssiMax);
                    bleRssiSum += bleRssiCurrent;
                    arrayBLERssiCount++;
                } else {
                    mazeCount++;
                    mazeRssiCurrent = Math.abs(packet.getLqi());
                    mazeRssiSum += mazeRssiCurrent;
                    mazeRssiMin = Math.min(mazeRssiCurrent, mazeRssiMin);
                    mazeRssiMax = Math.max(mazeRssiCurrent, mazeRssiMax);
                    arrayMazeRssiCount++;
                }

                // Distance is only measured when both the packet position and the phone position
                // are valid.
                if (MapUtils.isLLValid(packet.getLatLng()) && MapUtils.isLLValid(packet.getPhoneLL())) {
                    double distance = MapUtils.distanceBetween(packet.getLatLng(), packet.getPhoneLL());
                    distanceMin = Math.min(distance, distanceMin);
                    distanceMax = Math.max(distance, distanceMax);
                    distanceSum += distance;
                    distanceCount++;
                }
            }
        }

        // Seconds from the first packet to the first fix packet, truncated like walk_duration.
        if (firstFixPacket != null) {
            deltaTime = firstFixPacket.getDate().getTime();
            walkStatsMap.put("time_to_first_fix", (int) ((deltaTime - start) / 1000));
        }

        if (startBatt != -1) {
            walkStatsMap.put("batt_start", startBatt);
            walkStatsMap.put("batt_end", endBatt);
        }

        walkStatsMap.put("ble_count", bleCount);
        walkStatsMap.put("maze_count", mazeCount);
        walkStatsMap.put("tout_count", toutCount);
        walkStatsMap.put("crc_count", crcCount);

        // Each group of min/max/avg figures is left out when no sample fed it, which avoids
        // dividing by zero.
        if (distanceCount > 0) {
            walkStatsMap.put("distance_min", distanceMin);
            walkStatsMap.put("distance_max", distanceMax);
            walkStatsMap.put("distance_avg", distanceSum / (float) distanceCount);
        }

        if (arrayAccCount > 0) {
            walkStatsMap.put("satellites_min", satelliteMin);
            walkStatsMap.put("satellites_max", satelliteMax);
            walkStatsMap.put("satellites_avg", (float) satelliteSum / (float) arrayAccCount);
        }

        // RSSI values are kept as positive numbers; the sign is switched when they are submitted.
        if (arrayBLERssiCount > 0) {
            // Because magnitudes are stored, the largest magnitude becomes the minimum. For
            // readings -40 and -80 dBm, the stored values 40 and 80 give min -80, max -40 and avg
            // -60.
            walkStatsMap.put("ble_rssi_min", -1.0f * bleRssiMax);
            walkStatsMap.put("ble_rssi_max", -1.0f * bleRssiMin);
            walkStatsMap.put("ble_rssi_avg", -1.0f * bleRssiSum / (float) arrayBLERssiCount);
        }

        if (arrayMazeRssiCount > 0) {
            walkStatsMap.put("maze_rssi_min", -1.0f * mazeRssiMax);
            walkStatsMap.put("maze_rssi_max", -1.0f * mazeRssiMin);
            walkStatsMap.put("maze_rssi_avg", -1.0f * mazeRssiSum / (float) arrayMazeRssiCount);
        }

        return walkStatsMap;
    }
}
