/*
 * Ready-made requests that carry no data. For GET_MODE the checksum is -(0x00 + 0x01 + 0x03) = -4,
 * which is 0xFC.
 */
package command;

/**
 * The fixed requests to the bell. Each is a header with no data: 55 AA, length 0, type,
 * sub-command, and the checksum, the negated sum of bytes 2 to 4. The bell answers with type | 0x80
 * and the same sub-command.
 */
public class SppCommands {

    public static final byte[] GET_MODE = {0x55, (byte) 0xAA, 0x00, 0x01, 0x03, (byte) 0xFC};
    /**
     * 0x00 + 0x0B + 0x21 = 0x2C, negated 0xD4.
     */
    public static final byte[] GET_VERSION = {0x55, (byte) 0xAA, 0x00, 0x0B, 0x21, (byte) 0xD4};
    public static final byte[] GET_ALARM_FILE_LIST = {0x55, (byte) 0xAA, 0x00, 0x02, 0x02, (byte) 0xFC};
    public static final byte[] GET_TIME = {0x55, (byte) 0xAA, 0x00, 0x05, 0x02, (byte) 0xF9};
    public static final byte[] STOP_SOUND = {0x55, (byte) 0xAA, 0x00, 0x03, 0x0E, (byte) 0xEF};
}
