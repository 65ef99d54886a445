package com.welvetra.iconnect.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CRC16 against the frames that the code writes out whole, CRC included. */
public class CRC16Test {

    @Test
    public void givesTheCrcOfTheCodesLiteralFrames() {
        String[] frames = {
                "01 03 80 00 00 27 2C 10", // live values (BaseFragment, ControlFragment, NoteFragment)
                "01 06 80 24 00 01 21 C1", // read command
                "01 03 80 28 00 01 2D C2", // model and version (DeviceInfoActivity)
                "01 03 80 65 00 02 FD D4", // serial code (DeviceInfoActivity)
                "01 03 80 67 00 02 5C 14", // total and today's energy (NoteFragment)
                "01 06 80 23 00 01 90 00", // load switch (ControlFragment)
                "01 06 80 27 00 01 D1 C1", // factory reset (DeviceInfoActivity)
        };
        for (String frame : frames) {
            byte[] bytes = AnalysisUtils.strToHexForSpace(frame);
            byte[] body = new byte[6];
            System.arraycopy(bytes, 0, body, 0, 6);
            byte[] crc = CRC16.getCRC16(body);
            assertEquals(frame, frame.substring(18), AnalysisUtils.bytesToHexStringWithSpace(crc).trim().toUpperCase());
        }
    }
}
