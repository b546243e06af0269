/*
 * Defines the byte values of a command protocol: message IDs for handshake, pairing, network and
 * node maps, sync, power, activity and GNSS control, with their payload sizes, failure reasons,
 * device types, and bit masks and byte positions for advertising data. Bytes at 0x80 and above
 * appear either as negative literals or as hex cast to byte, and both give Java's signed byte.
 * Several constants share a byte value, so a value alone doesn't tell which one is meant.
 * parseCommand turns the first byte of a message into a label for secret, pair and unpair
 * messages, and parseReason turns the second byte into a failure-reason label; each returns null
 * when the array is too short.
 */
package com.torsatia.android.findsterduo;

public class TrinityConstants {

    //HANDSHAKE COMMANDS
    public static final byte CMD_V1 = -15;
    /**
     * Handshake IDs: secret request 17 (0x11), secret set 16 (0x10) with ACK 28 (0x1C) and NACK 29
     * (0x1D), pair request 1 with replies 12 to 15 (0x0C to 0x0F), unpair request 64 (0x40) with
     * replies 76 to 79 (0x4C to 0x4F). CMD_V1 above is -15, the byte 0xF1, the same value as NACK.
     */
    public static final byte CMD_SECRET_REQ_ID = 17;
    public static final int CMD_SECRET_REQ_PAYLOAD_SIZE = 0;
    public static final byte CMD_SECRET_SET_ID = 16;
    public static final int CMD_SECRET_PAYLOAD_SIZE = 8;
    /**
     * Zero is the first entry of the failure reasons read by parseReason, which reports it as
     * "SUCCESS".
     */
    public static final byte CMD_FAIL_REASON_NONE = 0;
    public static final byte CMD_SECRET_SET_ACK_ID = 28;
    public static final int CMD_SECRET_SET_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_SECRET_SET_NACK_ID = 29;
    public static final byte CMD_PAIR_REQ_ID = 1;
    public static final int CMD_PAIR_REQ_PAYLOAD_SIZE = 0;
    public static final byte CMD_PAIR_REQ_ACK_ID = 12;
    public static final int CMD_PAIR_REQ_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_PAIR_REQ_NACK_ID = 13;
    public static final byte CMD_PAIR_SUCCESS_ID = 14;
    public static final int CMD_PAIR_SUCCESS_FAIL_PAYLOAD_SIZE = 0;
    public static final byte CMD_PAIR_FAIL_ID = 15;
    public static final byte CMD_UNPAIR_REQ_ID = 64;
    public static final int CMD_UNPAIR_REQ_PAYLOAD_SIZE = 0;
    public static final byte CMD_UNPAIR_REQ_ACK_ID = 76;
    public static final int CMD_UNPAIR_REQ_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_UNPAIR_REQ_NACK_ID = 77;
    public static final byte CMD_UNPAIR_SUCCESS_ID = 78;
    public static final int CMD_UNPAIR_SUCCESS_FAIL_PAYLOAD_SIZE = 0;
    public static final byte CMD_UNPAIR_FAIL_ID = 79;
    /**
     * Negative literals are the signed form of bytes from 0x80 up: -96 is 0xA0 for the mode
     * request, and the mode replies are -95 (0xA1) tracking, -94 (0xA2) activity, -93 (0xA3)
     * charger and -92 (0xA4) unknown.
     */
    public static final byte CMD_SYS_REQ_MODE_ID = -96;
    public static final int CMD_SYS_REQ_MODE_PAYLOAD_SIZE = 0;

    /**
     * -79 is the byte 0xB1, the same value as APP_GNSS_CTRL_ASSISTNOW_STOP_REQ.
     */
    public static final byte CMD_SYS_MODE_WAKEUP_ID = -79;
    public static final int CMD_SYS_MODE_WAKEUP_PAYLOAD_SIZE = 1;

    public static final byte CMD_SYS_MODE_UNKNOWN_ID = -92;
    public static final int CMD_SYS_MODE_RESP_PAYLOAD_SIZE = 0;
    public static final byte CMD_SYS_MODE_CHARGER_ID = -93;

    public static final byte CMD_SYS_MODE_TRACKING_ID = -95;

    public static final byte CMD_SYS_MODE_ACTIVITY_ID = -94;

    /**
     * Battery profile replies in hex: -57 is 0xC7 get success, -56 0xC8 get fail, -55 0xC9 set
     * success, -54 0xCA set fail; the requests are CMD_SYS_BATTERY_PROFILE_GET_ID 0xC5 and
     * CMD_SYS_BATTERY_PROFILE_SET_ID 0xC6. -54 also equals HALT_MODE_POWER_ENABLE_REQ_ACK.
     */
    public static final byte CMD_BATTERY_PROFILE_SET_SUCCESS_ID = -55;
    public static final byte CMD_BATTERY_PROFILE_SET_FAIL_ID = -54;
    public static final byte CMD_BATTERY_PROFILE_GET_FAIL_ID = -56;
    public static final byte CMD_BATTERY_PROFILE_GET_SUCCESS_ID = -57;

    /**
     * -32 is 0xE0 and the info ID -31 is 0xE1; both messages have a 16-byte payload.
     */
    public static final byte CMD_ERR_NOTIFY_ERROR_ID = -32;
    public static final int CMD_ERR_NOTIFY_ERROR_PAYLOAD_SIZE = 16;

    /**
     * Declared as byte, unlike the other sizes; it widens to the int 16 unchanged wherever it is
     * used as an int.
     */
    public static final byte CMD_ERR_NOTIFY_INFO_PAYLOAD_SIZE = 16;
    public static final byte CMD_ERR_NOTIFY_INFO_ID = -31;


    /**
     * ACK -16 and NACK -15 are the bytes 0xF0 and 0xF1.
     */
    public static final byte SUCCESS = 0;
    public static final byte FAIL = 1;
    public static final byte NACK = -15;
    public static final byte ACK = -16;
    public static final byte CMD_CLASS_HANDSHAKE = 0x01;
    public static final byte CMD_CLASS_SYNC = 0x05;
    public static final byte CMD_FORMAT_REQ_ID = 0x20;
    public static final byte CMD_BOOT_REQ_ID = 0x50;
    public static final int CMD_BOOT_REQ_PAYLOAD_SIZE = 0;
    /**
     * Hex literals above 0x7F don't fit a signed byte, so they need the cast, which keeps the low
     * eight bits: 0xA9 is stored as -87 and 0xC4 as -60. 0xC4 is also HALT_MODE_POWER_DISABLE_REQ,
     * and 0xC3 below is also LOW_BATT_POWER_ENABLE_REQ.
     */
    public static final byte CMD_CAL_EPOCH_TIME_ID = (byte) 0xA9;
    /**
     * Four bytes hold one 32-bit value.
     */
    public static final int CMD_CAL_EPOCH_TIME_PAYLOAD_SIZE = 4;
    public static final byte CMD_SYS_DEFAULT_MODE_SET_ID = (byte) 0xC4;
    public static final byte CMD_LED_COLOR_SET_ID = (byte) 0xC3;
    public static final int CMD_LED_COLOR_SET_PAYLOAD_SIZE = 1;
    public static final int CMD_ACCESS_REQ_PAYLOAD_SIZE = 8;
    public static final int CMD_FORMAT_REQ_PAYLOAD_SIZE = 8;
    public static final int CMD_FORMAT_SUCCESS_FAIL_PAYLOAD_SIZE = 0;
    /**
     * Access replies follow request 0x30 with success 0x3C and fail 0x3D (61); format replies
     * follow request 0x20 with ACK 0x2C, NACK 0x2D, success 0x2E and fail 0x2F.
     */
    public static final byte CMD_ACCESS_SUCCESS_ID = 0x3C;
    public static final int CMD_ACCESS_SUCCESS_FAIL_PAYLOAD_SIZE = 0;
    public static final byte CMD_FORMAT_REQ_ACK_ID = 0x2C;
    public static final int CMD_FORMAT_REQ_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_SYSTEM_RESET_ID = 0x2B;
    public static final int CMD_SYSTEM_RESET_PAYLOAD_SIZE = 0;
    /**
     * (byte) 0xff is stored as -1.
     */
    public static final byte CMD_OPEARTION_TIMEOUT_ID = (byte) 0xff;
    public static final int CMD_OPERATION_TIMEOUT_PAYLOAD_SIZE = 0;

    /**
     * Network and node requests run from 0x60 to 0x66, and each group's ACK, NACK, SUCCESS and
     * FAIL replies take four consecutive bytes from 0x67 to 0x82: map set 0x67 to 0x6A, map get
     * 0x6B to 0x6E, map reset 0x6F to 0x72, node add 0x73 to 0x76, node map get 0x77 to 0x7A,
     * enable 0x7B to 0x7E, disable 0x7F to 0x82.
     */
    public static final byte CMD_NETWORK_MAP_SET_ID = 0x60;
    public static final int CMD_NETWORK_MAP_SET_PAYLOAD_SIZE = 16;
    public static final byte CMD_NETWORK_MAP_SET_ACK_ID = 0x67;
    public static final int CMD_NETWORK_MAP_SET_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_SET_NACK_ID = 0x68;
    public static final byte CMD_NETWORK_MAP_SET_SUCCESS_ID = 0x69;
    public static final int CMD_NETWORK_MAP_SET_SUCCESS_FAIL_PAYLOAD_SIZE = 16;
    public static final byte CMD_NETWORK_MAP_SET_FAIL_ID = 0x6A;

    public static final byte CMD_NETWORK_MAP_GET_ID = 0x65;
    public static final int CMD_NETWORK_MAP_GET_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_GET_ACK_ID = 0x6B;
    public static final int CMD_NETWORK_MAP_GET_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_GET_NACK_ID = 0x6C;
    public static final int CMD_NETWORK_MAP_GET_SUCCESS_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_GET_SUCCESS_ID = 0x6D;
    public static final int CMD_NETWORK_MAP_GET_FAIL_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_GET_FAIL_ID = 0x6E;
    public static final int CMD_NETWORK_MAP_DATA_PAYLOAD_SIZE = 16;
    public static final byte CMD_NETWORK_MAP_DATA_ID = (byte) 0x86;

    public static final byte CMD_NETWORK_RESET_ID = 0x62;
    public static final int CMD_NETWORK_RESET_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_RESET_ACK_ID = 0x6F;
    public static final int CMD_NETWORK_MAP_RESET_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_RESET_NACK_ID = 0x70;
    public static final byte CMD_NETWORK_MAP_RESET_SUCCESS_ID = 0x71;
    public static final int CMD_NETWORK_MAP_RESET_SUCCESS_FAIL_PAYLOAD_SIZE = 0;
    public static final byte CMD_NETWORK_MAP_RESET_FAIL_ID = 0x72;

    public static final byte CMD_NODE_ADD_ID = 0x61;
    public static final byte CMD_NODE_ADD_NACK_ID = 0x74;
    public static final byte CMD_NODE_ADD_SUCCESS_ID = 0x75;
    public static final byte CMD_NODE_ADD_FAIL_ID = 0x76;
    public static final int CMD_NODE_ADD_FAIL_PAYLOAD_SIZE = 0;
    public static final int CMD_NODE_ADD_SUCCESS_PAYLOAD_SIZE = 0;
    public static final int CMD_NODE_ADD_PAYLOAD_SIZE = 4;
    public static final byte CMD_NODE_ADD_ACK_ID = 0x73;
    public static final int CMD_NODE_ADD_ACK_NACK_PAYLOAD_SIZE = 0;

    /**
     * Past that range sit node map data 0x83, node remove success 0x84 and fail 0x85, network map
     * data 0x86 and the node remove request 0x87.
     */
    public static final byte CMD_NODE_REMOVE_SUCCESS_ID = (byte) 0x84;
    public static final int CMD_NODE_REMOVE_SUCCESS_PAYLOAD_SIZE = 4;
    public static final byte CMD_NODE_REMOVE_FAIL_ID = (byte) 0x85;
    public static final byte CMD_NODE_REMOVE_ID = (byte) 0x87;
    public static final int CMD_NODE_REMOVE_PAYLOAD_SIZE = 4;

    public static final byte CMD_NODE_MAP_GET_ID = 0x66;
    public static final int CMD_NODE_MAP_GET_PAYLOAD_SIZE = 0;
    public static final byte CMD_NODE_MAP_GET_ACK_ID = 0x77;
    public static final int CMD_NODE_MAP_GET_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final byte CMD_NODE_MAP_GET_NACK_ID = 0x78;
    public static final int CMD_NODE_MAP_GET_SUCCESS_PAYLOAD_SIZE = 0;
    public static final byte CMD_NODE_MAP_GET_SUCCESS_ID = 0x79;
    public static final int CMD_NODE_MAP_GET_FAIL_PAYLOAD_SIZE = 0;
    public static final byte CMD_NODE_MAP_GET_FAIL_ID = 0x7A;
    public static final byte CMD_NODE_MAP_DATA_ID = (byte) 0x83;
    public static final int CMD_NODE_MAP_DATA_PAYLOAD_SIZE = 4;

    public static final byte CMD_NODE_ENABLE_ID = 0x63;
    public static final byte CMD_NODE_ENABLE_NACK_ID = 0x7C;
    public static final byte CMD_NODE_ENABLE_SUCCESS_ID = 0x7D;
    public static final byte CMD_NODE_ENABLE_FAIL_ID = 0x7E;
    public static final byte CMD_NODE_ENABLE_ACK_ID = 0x7B;
    public static final int CMD_NODE_ENABLE_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final int CMD_NODE_ENABLE_PAYLOAD_SIZE = 4;
    public static final int CMD_NODE_DISABLE_FAIL_PAYLOAD_SIZE = 4;
    public static final int CMD_NODE_ENABLE_SUCCESS_PAYLOAD_SIZE = 4;
    public static final int CMD_NODE_ENABLE_FAIL_PAYLOAD_SIZE = 4;

    public static final byte CMD_NODE_DISABLE_ID = 0x64;
    public static final byte CMD_NODE_DISABLE_NACK_ID = (byte) 0x80;
    public static final byte CMD_NODE_DISABLE_SUCCESS_ID = (byte) 0x81;
    public static final int CMD_NODE_DISABLE_SUCCESS_PAYLOAD_SIZE = 4;
    public static final byte CMD_NODE_DISABLE_FAIL_ID = (byte) 0x82;
    public static final byte CMD_NODE_DISABLE_ACK_ID = 0x7F;
    public static final int CMD_NODE_DISABLE_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final int CMD_NODE_DISABLE_PAYLOAD_SIZE = 4;
    /**
     * Sync message kinds run from 0x00 to 0x06 and sync data types from 0x01 to 0x03;
     * SYNC_CHUNK_START 0x05 has the same value as CMD_CLASS_SYNC.
     */
    public static final byte SYNC_DATA_INFO_REQUEST = 0x00;
    public static final byte SYNC_DATA_INFO = 0x01;
    public static final byte SYNC_START_REQUEST = 0x02;
    public static final byte SYNC_RESUME_REQUEST = 0x03;
    public static final byte SYNC_COMPLETE = 0x04;
    public static final byte SYNC_CHUNK_START = 0x05;
    public static final byte SYNC_CHUNK_END = 0x06;
    public static final byte SYNC_TYPE_ACTIVITY = 0x01;
    public static final byte SYNC_TYPE_TRACKING = 0x02;
    public static final byte SYNC_TYPE_OTHER = 0x03;
    /**
     * Power pairs in hex: low battery enable 0xC3 and disable 0xC2, acknowledged by 0xCC and 0xCD;
     * halt mode 0xC5 and 0xC4 by 0xCA and 0xCB; auto power 0xC1 and 0xC0 by 0xCE and 0xCF. Several
     * reuse bytes: 0xC3 is the LED color ID, 0xC4 the default mode ID, 0xC5 the battery profile
     * get ID and 0xCC SYNC_FRAME_TYPE_DATA.
     */
    public static final byte LOW_BATT_POWER_ENABLE_REQ = -61;

    public static final byte LOW_BATT_POWER_ENABLE_REQ_ACK = -52;
    public static final byte LOW_BATT_POWER_DISABLE_REQ = -62;
    public static final byte LOW_BATT_POWER_DISABLE_REQ_ACK = -51;

    public static final byte HALT_MODE_POWER_ENABLE_REQ = -59;
    public static final byte HALT_MODE_POWER_ENABLE_REQ_ACK = -54;
    public static final byte HALT_MODE_POWER_DISABLE_REQ = -60;
    public static final byte HALT_MODE_POWER_DISABLE_REQ_ACK = -53;
    public static final byte AUTO_POWER_ENABLE_REQ = -63;
    public static final byte AUTOPOWER_ENABLE_REQ_ACK = -50;
    public static final byte AUTO_POWER_DISABLE_REQ = -64;
    public static final byte AUTO_POWER_DISABLE_REQ_ACK = -49;


    public static final String LOW_POWER_MODE_MIN_VERSION = "1.3.0";

    /**
     * Reasons 1 to 9 run in order, then CMD_FAIL_INVALID_DATA is 0x10, which is sixteen:
     * parseReason maps a reason byte of 16 to "INVALID DATA" and a byte of 10 to "UNKNOWN".
     */
    public static final byte CMD_FAIL_REASON_CHARGER_MODE = 0x01;
    public static final byte CMD_FAIL_REASON_LOW_POWER = 0x02;
    public static final byte CMD_FAIL_REASON_NOT_PAIRED = 0x03;
    public static final byte CMD_FAIL_REASON_ALREADY_PAIRED = 0x04;
    public static final byte CMD_FAIL_REASON_ALREADY_UNPAIRED = 0x05;
    public static final byte CMD_FAIL_REASON_ALREADY_FORMATTED = 0x06;
    public static final byte CMD_FAIL_REASON_APP_STUPIDITY = 0x07;
    public static final byte CMD_FAIL_REASON_INVALID_SECRET = 0x08;
    public static final byte CMD_FAIL_REASON_TIMEOUT = 0x09;
    public static final byte CMD_FAIL_INVALID_DATA = 0x10;
    /**
     * An int -1, while the valid types are bytes 0 to 3; a byte ANDed with ADVERTISE_TYPE_MASK
     * lies in 0 to 7, so it never equals -1.
     */
    public static final int DEVICE_TYPE_INVALID = -1;
    public static final byte DEVICE_TYPE_GUARDIAN = 0x00;
    public static final byte DEVICE_TYPE_KID_BLUE = 0x01;
    public static final byte DEVICE_TYPE_KID_ROSE = 0x02;
    public static final byte DEVICE_TYPE_PET = 0x03;

    public static final byte DEVICE_REGION_FCC = 0x02;
    public static final byte DEVICE_REGION_CE = 0x03;

    /**
     * 0xC0 keeps the top two bits of a byte and 0x3F the low six, so the two masks split all eight
     * bits between them: 0xC5 gives 0xC0 and 0x05.
     */
    public static final int GUARDIAN_MASK = 0xC0;
    public static final int FINDSTER_MASK = 0x3F;
    /**
     * An int literal equal to -256; ANDing with it keeps the upper 24 bits and clears the low
     * byte, so 0x12345678 becomes 0x12345600.
     */
    public static final int USER_ID_MASK = 0xFFFFFF00;

    public static final int ADVERTISE_VERSION_INDEX = 9;
    /**
     * Type and pair flag share index 11 on disjoint bits: 0x07 keeps bits 0 to 2 and 0x08 is bit
     * 3, so a byte 0x0B gives type 3 and a pair bit equal to ADVERTISE_PAIRED.
     */
    public static final int ADVERTISE_TYPE_INDEX = 11;
    public static final byte ADVERTISE_TYPE_MASK = 0x07;

    public static final int ADVERTISE_MODEL_INDEX = 2;
    public static final byte ADVERTISE_MODEL = 4;
    /**
     * (byte) 0xFF is -1; in an AND both sides widen to int and -1 is all ones, so the byte comes
     * back unchanged, sign included.
     */
    public static final byte ADVERTISE_MODEL_MASK = (byte) 0xFF;

    public static final int ADVERTISE_PAIR_INDEX = 11;
    public static final byte ADVERTISE_PAIRED = 0x08;
    public static final byte ADVERTISE_PAIR_MASK = 0x08;

    public static final byte BATTERY_LIPOL_PO1_PO2 = 0;
    public static final byte BATTERY_LIPOL_PO3 = 1;
    public static final byte BATTERY_EPT_PO4 = 2;

    /**
     * Index 11, the highest index used for type and pair, is the last position in a 12-byte block.
     */
    public static final int ADVERTISE_MANUFACTURER_LENGHT = 12;
    public static final int ADVERTISE_MAC_INDEX = 3;

    public static final byte CMD_ACCESS_REQ_ID = (byte) 0x30;
    public static final byte CMD_ACCESS_FAIL_ID = (byte) 61;
    public static final byte APP_SYS_MODE_TRACKING = (byte) 0xFA;
    public static final byte APP_SYS_MODE_ACTIVITY = (byte) 0xFB;

    /**
     * 0xAA is also APP_TRACK_CTRL_UPLOAD_REQ, and 0xCC is also LOW_BATT_POWER_ENABLE_REQ_ACK.
     */
    public static final byte SYNC_FRAME_TYPE_HEADER = (byte) 0xAA;
    public static final byte SYNC_FRAME_TYPE_DATA = (byte) 0xCC;
    public static final byte KEEP_ALIVE = (byte) 0x99;

    /**
     * Activity upload control: request 0x9A, request ACK 0x9B and NACK 0x9C, done 0x9D, interrupt
     * 0x9E, plus ACK 0x91 and NACK 0x92, which equal CMD_ACTIVITY_DISABLE_ID and
     * CMD_ACTIVITY_DISABLE_ACK_ID.
     */
    public static final byte APP_ACTY_CTRL_UPLOAD_ACK = (byte) 0x91;
    public static final byte APP_ACTY_CTRL_UPLOAD_DONE = (byte) 0x9D;
    public static final byte APP_ACTY_CTRL_UPLOAD_NACK = (byte) 0x92;
    public static final byte APP_ACTY_CTRL_UPLOAD_REQ_NACK = (byte) 0x9C;
    public static final byte APP_ACTY_CTRL_UPLOAD_REQ_ACK = (byte) 0x9B;
    public static final byte APP_ACTY_CTRL_UPLOAD_REQ = (byte) 0x9A;

    /**
     * Wakeup reasons run from 0 to 7: unknown 0, pin 1, WDT 2, soft 3, lockup 4, key 5, charger 6,
     * debug 7.
     */
    public static final byte APP_PWR_WAKEUP_REASON_SOFT = (byte) 0x3;

    /**
     * Shutdown reasons run from 0 to 4: unknown 0, charger 1, user request 2, low power 3, boot 4.
     */
    public static final byte APP_PWR_SHUTDOWN_REASON_LOW_POWER = (byte) 0x03;

    public static final byte APP_PWR_SHUTDOWN_REASON_USER_REQ = (byte) 0x02;

    public static final byte APP_PWR_SHUTDOWN_REASON_CHARGER = (byte) 0x1;
    /**
     * 0xB0 is also APP_GNSS_CTRL_ASSISTNOW_START_REQ.
     */
    public static final byte CMD_SYS_DEVICE_SHUTDOWN_ID = (byte) 0xB0;
    public static final int CMD_SYS_DEVICE_SHUTDOWN_PAYLOAD_SIZE = 1;

    /**
     * Maze message types run from 0 to 5: poll 0, conf 1, telemetry 2, timeout 3, bad channel 4,
     * CRC 5.
     */
    public static final int APP_MAZE_MSG_TYPE_TELEMETRY = 2;
    public static final int APP_MAZE_MSG_TYPE_TIMEOUT = 3;
    public static final int APP_MAZE_MSG_TYPE_BADCHANNEL = 4;
    public static final byte APP_ACTY_VERSION_TAG = (byte) 0x02;
    public final static byte[] APP_SYS_MEM_FORMAT_SECRET = new byte[]{0x20, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19};

    public static final byte APP_PWR_WAKEUP_REASON_WDT = (byte) 0x02;
    public static final byte APP_PWR_WAKEUP_REASON_PIN = (byte) 0x01;
    public static final byte APP_PWR_WAKEUP_REASON_UNKNOWN = (byte) 0x0;
    public static final byte APP_PWR_WAKEUP_REASON_LOCKUP = (byte) 0x04;
    public static final byte APP_PWR_WAKEUP_REASON_WU_KEY = (byte) 0x05;
    public static final byte APP_PWR_WAKEUP_REASON_WU_CHARGER = (byte) 0x06;
    public static final byte APP_PWR_WAKEUP_REASON_WU_DEBUG = (byte) 0x07;
    public static final int APP_MAZE_MSG_TYPE_POLL = 0;
    public static final int APP_MAZE_MSG_TYPE_CRC = 5;
    public static final byte APP_PWR_SHUTDOWN_REASON_UNKNOWN = 0;
    public static final byte APP_PWR_SHUTDOWN_REASON_BOOT = 4;

    /**
     * Enable request 0x90 is answered by 0x94 or 0x95, and disable 0x91 by 0x92 or 0x93.
     */
    public static final byte CMD_ACTIVITY_ENABLE_ID = (byte) 0x90;
    public static final byte CMD_ACTIVITY_DISABLE_ID = (byte) 0x91;

    public static final byte CMD_ACTIVITY_ENABLE_ACK_ID = (byte) 0x94;
    public static final byte CMD_ACTIVITY_ENABLE_NACK_ID = (byte) 0x95;
    public static final byte CMD_ACTIVITY_DISABLE_ACK_ID = (byte) 0x92;
    public static final byte CMD_ACTIVITY_DISABLE_NACK_ID = (byte) 0x93;

    public static final int CMD_ACTIVITY_ENABLE_PAYLOAD_SIZE = 0;
    public static final int CMD_ACTIVITY_DISABLE_PAYLOAD_SIZE = 0;
    public static final int CMD_ACTIVITY_ENABLE_ACK_NACK_PAYLOAD_SIZE = 0;
    public static final int CMD_ACTIVITY_DISABLE_ACK_NACK_PAYLOAD_SIZE = 0;

    /**
     * The boot request is 0x50, but its replies sit at 0x21 to 0x24: ACK 0x21, NACK 0x22, success
     * 0x23, fail 0x24.
     */
    public static final byte CMD_BOOT_REQ_NACK_ID = (byte) 0x22;
    public static final byte CMD_BOOT_SUCCESS_ID = (byte) 0x23;
    public static final byte CMD_BOOT_REQ_ACK_ID = (byte) 0x21;
    public static final byte CMD_BOOT_FAIL_ID = (byte) 0x24;

    public static final byte CMD_FORMAT_FAIL_ID = (byte) 0x2F;
    public static final byte CMD_FORMAT_REQ_NACK_ID = (byte) 0x2D;
    public static final byte CMD_FORMAT_SUCCESS_ID = (byte) 0x2E;

    public static final int CMD_GNSS_DONE_PAYLOAD_SIZE = 0;

    public static final byte CMD_SYS_BATTERY_PROFILE_GET_ID = (byte) 0xC5;
    public static final byte CMD_SYS_BATTERY_PROFILE_SET_ID = (byte) 0xc6;

    /**
     * Track upload: request 0xAA, ACK 0xAB, NACK 0xAC, done 0xAD.
     */
    public static final byte APP_TRACK_CTRL_UPLOAD_REQ = (byte) 0xaa;
    public static final byte APP_TRACK_CTRL_UPLOAD_DONE = (byte) 0xad;

    /**
     * AssistNow control runs from 0xB0 to 0xB4 as start, stop, start ACK, success, fail; the type
     * byte is 0 for online and 1 for offline.
     */
    public static final byte APP_GNSS_CTRL_ASSISTNOW_START_REQ = (byte) 0xb0;
    public static final byte APP_GNSS_CTRL_ASSISTNOW_STOP_REQ = (byte) 0xb1;
    public static final byte APP_GNSS_CTRL_ASSISTNOW_START_REQ_ACK = (byte) 0xb2;
    public static final byte APP_GNSS_CTRL_ASSISTNOW_SUCCESS = (byte) 0xb3;
    public static final byte APP_GNSS_CTRL_ASSISTNOW_FAIL = (byte) 0xb4;
    public static final byte APP_GNSS_CTRL_ASSISTNOW_TYPE_ONLINE = (byte) 0x00;
    public static final byte APP_GNSS_CTRL_ASSISTNOW_TYPE_OFFLINE = (byte) 0x01;
    public static final byte APP_TRACK_CTRL_UPLOAD_REQ_ACK = (byte) 0xab;
    public static final byte APP_TRACK_CTRL_UPLOAD_REQ_NACK = (byte) 0xac;

    public static final byte APP_ACTY_CTRL_UPLOAD_INTERRUPT = (byte) 0x9e;
    public static final int APP_MAZE_MSG_TYPE_CONF = 1;
    /**
     * Header positions: version at 0, class at 1, identifier at 2.
     */
    public static final int CMD_CLASS_INDEX = 1;
    public static final int CMD_IDENTIFIER_INDEX = 2;
    public static final int CMD_VERSION_INDEX = 0;

    /**
     * The private constructor keeps the class from being instantiated; all its other members are
     * static.
     */
    private TrinityConstants() {}

    /**
     * Maps the first byte of a message to a label through a byte switch. For example, {14} gives
     * "Pair Success" and {15, 8} gives "Pair Fail".
     */
    public static String parseCommand(byte[] data) {
        String command = null;
        // An empty array skips the switch and returns null; a null array throws
        // NullPointerException when its length is read.
        if (data.length > 0) {
            // Case labels must be distinct constants, so two constants with the same byte value
            // can't both appear in this switch.
            switch (data[0]) {
                case CMD_SECRET_REQ_ID:
                    command = "Pair Secret Req";
                    break;
                case CMD_SECRET_SET_ACK_ID:
                    command = "Pair Secret Set ACK";
                    break;
                case CMD_SECRET_SET_NACK_ID:
                    command = "Pair Secret Set NOT ACK";
                    break;
                case CMD_PAIR_REQ_ACK_ID:
                    command = "Pair Req ACK";
                    break;
                case CMD_PAIR_REQ_NACK_ID:
                    command = "Pair Req NOT ACK";
                    break;
                case CMD_PAIR_SUCCESS_ID:
                    command = "Pair Success";
                    break;
                case CMD_PAIR_FAIL_ID:
                    command = "Pair Fail";
                    break;
                case CMD_UNPAIR_REQ_ACK_ID:
                    command = "Unpair ACK";
                    break;
                case CMD_UNPAIR_REQ_NACK_ID:
                    command = "Unpair NOT ACK";
                    break;
                case CMD_UNPAIR_SUCCESS_ID:
                    command = "Unpair Success";
                    break;
                case CMD_UNPAIR_FAIL_ID:
                    command = "Unpair Fail";
                    break;
                // Every byte not listed gives "UNKNOWN", including requests such as
                // CMD_PAIR_REQ_ID 1 and CMD_SECRET_SET_ID 16.
                default:
                    command = "UNKNOWN";
                    break;
            }
        }
        return command;
    }

    /**
     * Maps the second byte of a message to a failure-reason label, so it reads the same array as
     * parseCommand, one position later: {15, 8} gives "INVALID SECRET".
     */
    public static String parseReason(byte[] data) {
        String reason = null;
        // At least two bytes are needed: {15} returns null, and a null array throws
        // NullPointerException.
        if (data.length > 1) {
            switch (data[1]) {
                case CMD_FAIL_REASON_NONE:
                    reason = "SUCCESS";
                    break;
                case CMD_FAIL_REASON_CHARGER_MODE:
                    reason = "CHARGING";
                    break;
                case CMD_FAIL_REASON_LOW_POWER:
                    reason = "LOW POWER";
                    break;
                case CMD_FAIL_REASON_NOT_PAIRED:
                    reason = "NOT PAIRED";
                    break;
                case CMD_FAIL_REASON_ALREADY_PAIRED:
                    reason = "ALREADY PAIRED";
                    break;
                case CMD_FAIL_REASON_ALREADY_UNPAIRED:
                    reason = "ALREADY UNPAIRED";
                    break;
                case CMD_FAIL_REASON_ALREADY_FORMATTED:
                    reason = "ALREADY FORMATTED";
                    break;
                case CMD_FAIL_REASON_APP_STUPIDITY:
                    reason = "APP STUPIDITY";
                    break;
                case CMD_FAIL_REASON_INVALID_SECRET:
                    reason = "INVALID SECRET";
                    break;
                case CMD_FAIL_REASON_TIMEOUT:
                    reason = "TIMEOUT";
                    break;
                case CMD_FAIL_INVALID_DATA:
                    reason = "INVALID DATA";
                    break;
                // Unlisted reason bytes, such as 10 to 15, give "UNKNOWN".
                default:
                    reason = "UNKNOWN";
                    break;
            }
        }
        return reason;
    }
}
