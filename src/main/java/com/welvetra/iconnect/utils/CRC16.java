/*
 * Computes CRC-16/MODBUS over a byte array, bit by bit, and returns the two check bytes with the
 * low byte first.
 */
package com.welvetra.iconnect.utils;

/**
 * CRC-16/MODBUS（初值 0xFFFF，反射多项式 0xA001），低字节在前
 */
public final class CRC16 {

    public static byte[] getCRC16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Masking keeps a negative byte from sign-extending, so (byte) 0x80 adds 0x80 and not
            // 0xFFFFFF80.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        // Low byte first, as MODBUS frames append it; the high byte needs no mask because crc
        // never exceeds 16 bits.
        return new byte[]{(byte) (crc & 0xFF), (byte) (crc >> 8)};
    }
}
