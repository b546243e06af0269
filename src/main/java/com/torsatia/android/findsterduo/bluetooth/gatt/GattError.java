/*
 * Turns GATT connection states and status codes into log labels. parseConnectionStatus tries
 * link-level disconnect reasons first and hands anything else to parseStatus, which checks stack
 * error codes and then the ATT error table by index.
 */
package com.torsatia.android.findsterduo.bluetooth.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * Log labels for GATT connection states and status codes.
 */
public class GattError {
    /** The stack's generic error (0x85); BluetoothGatt does not make it public. */
    public static final int GATT_ERROR = 133;

    /**
     * This is indexed by the BluetoothProfile state values 0 to 3; for example, 2 gives CONNECTED
     * and 5 gives UNKNOWN (5).
     */
    private static final String[] STATES = {"DISCONNECTED", "CONNECTING", "CONNECTED", "DISCONNECTING"};
    /**
     * Each position is the ATT error code, so codes 0 to 15 are read from here and the order must
     * be kept.
     */
    private static final String[] ATT_ERRORS = {"SUCCESS", "INVALID_HANDLE", "READ_NOT_PERMITTED",
            "WRITE_NOT_PERMITTED", "INVALID_PDU", "INSUFFICIENT_AUTHENTICATION", "REQUEST_NOT_SUPPORTED",
            "INVALID_OFFSET", "INSUFFICIENT_AUTHORIZATION", "PREPARE_QUEUE_FULL", "ATTRIBUTE_NOT_FOUND",
            "ATTRIBUTE_NOT_LONG", "INSUFFICIENT_ENCRYPTION_KEY_SIZE", "INVALID_ATTRIBUTE_LENGTH",
            "UNLIKELY_ERROR", "INSUFFICIENT_ENCRYPTION"};

    public static String parseConnectionState(int state) {
        return state >= 0 && state < STATES.length ? STATES[state] : unknown(state);
    }

    public static String parseConnectionStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "SUCCESS";
            // These codes are matched before parseStatus, so 8 reads CONN_TIMEOUT here, while
            // parseStatus alone would label it INSUFFICIENT_AUTHORIZATION.
            case 0x08: return "CONN_TIMEOUT";
            case 0x13: return "CONN_TERMINATE_PEER_USER";
            case 0x16: return "CONN_TERMINATE_LOCAL_HOST";
            case 0x22: return "CONN_LMP_TIMEOUT";
            case 0x3E: return "CONN_FAIL_ESTABLISH";
            default: return parseStatus(status);
        }
    }

    public static String parseStatus(int status) {
        switch (status) {
            case 0x81: return "GATT_INTERNAL_ERROR";
            case GATT_ERROR: return "GATT_ERROR";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            // Stack codes win over the table: 133 gives GATT_ERROR and BluetoothGatt.GATT_FAILURE
            // (257) gives GATT_FAILURE, while a code such as 20 falls outside the table and gives
            // UNKNOWN (20).
            default: return status >= 0 && status < ATT_ERRORS.length ? ATT_ERRORS[status] : unknown(status);
        }
    }

    private static String unknown(int value) {
        return "UNKNOWN (" + value + ")";
    }
}
