package ixbevik.lm.presetmultipleregisters;

import com.ghgande.j2mod.modbus.util.ModbusUtil;

/**
 * CRC of raw RTU frames, handed on to j2mod; the two bytes come in the order they go on the wire.
 */
public class RawModbusUtil {

    public static int[] calculateCRC(byte[] data, int offset, int length) {
        return ModbusUtil.calculateCRC(data, offset, length);
    }
}
