package ixbevik.util;

import ixbevik.lm.ModbusRegisterReadWrite;

/**
 * Static decoding helpers for register values given as hex text.
 */
public class ModbusUtil {

    /**
     * Always eight hex digits, so callers can cut it into two words.
     */
    public static String toHex(int value) {
        return ModbusRegisterReadWrite.hex(value);
    }

    public static float hexToFloat32(String hexValue) {
        return ModbusRegisterReadWrite.hexToFloat32(hexValue);
    }

    public static double hexToFloat64(String hexValue) {
        return ModbusRegisterReadWrite.hexToFloat64(hexValue);
    }

    /**
     * Takes the low 24 bits and extends bit 23 as the sign: "00ffffff" gives -1.
     */
    public static int hexToSigned24Int(String hexValue) {
        return (hexToUnSigned24Int(hexValue) << 8) >> 8;
    }

    /**
     * Takes the low 24 bits: "00ffffff" gives 16777215.
     */
    public static int hexToUnSigned24Int(String hexValue) {
        return (int) (Long.parseLong(hexValue, 16) & 0xFFFFFF);
    }
}
