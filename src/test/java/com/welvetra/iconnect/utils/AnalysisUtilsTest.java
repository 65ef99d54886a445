package com.welvetra.iconnect.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvetra.iconnect.bean.Elements;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AnalysisUtils.receiveMsg decoding read replies into AnalysisUtils.curElements. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clean() {
        AnalysisUtils.curElements = new Elements();
        AnalysisUtils.sendTime = 0L;
    }

    /** A slave's FC03 reply: 01 03 <2n> <words> <CRC>. */
    private static byte[] reply(int... words) {
        byte[] frame = new byte[5 + 2 * words.length];
        frame[0] = 1;
        frame[1] = 3;
        frame[2] = (byte) (2 * words.length);
        for (int i = 0; i < words.length; i++) {
            frame[3 + 2 * i] = (byte) (words[i] >> 8);
            frame[4 + 2 * i] = (byte) words[i];
        }
        byte[] body = new byte[frame.length - 2];
        System.arraycopy(frame, 0, body, 0, body.length);
        System.arraycopy(CRC16.getCRC16(body), 0, frame, body.length, 2);
        return frame;
    }

    private void receive(int dataStart, byte[] frame) {
        AnalysisUtils.dataStart = dataStart;
        AnalysisUtils.sendTime = System.currentTimeMillis();
        AnalysisUtils.receiveMsg(frame, context);
    }

    @Test
    public void decodesTheLiveValuesEvenWhenTheReplyComesInTwoChunks() {
        int[] regs = new int[39];
        regs[0] = 0;          // 12 V system step
        regs[1] = 132;        // battery 13.2 V
        regs[2] = 50;         // 5.0 A
        regs[3] = 185;        // PV 18.5 V
        regs[4] = 35;         // load 3.5 A
        regs[5] = 0xFF9C;     // battery -10.0 °C (signed)
        regs[6] = 312;        // controller 31.2 °C
        regs[7] = 123;        // charge power
        regs[12] = 138;       // floating 13.8 V
        regs[15] = 111;       // under-off 11.1 V
        regs[16] = 8;         // load work time
        regs[17] = 2;         // battery type
        regs[18] = 1;         // status
        regs[30] = 3;         // charge status
        regs[34] = 95;        // charge full times
        regs[38] = 37;        // input current 3.7 A
        byte[] frame = reply(regs);
        byte[] first = new byte[40], second = new byte[frame.length - 40];
        System.arraycopy(frame, 0, first, 0, 40);
        System.arraycopy(frame, 40, second, 0, second.length);

        receive(0, first);
        assertEquals("", AnalysisUtils.curElements.getBatteryVoltage());
        AnalysisUtils.receiveMsg(second, context);

        Elements e = AnalysisUtils.curElements;
        assertEquals("0", e.getSysVoltage());
        assertEquals("13.2", e.getBatteryVoltage());
        assertEquals("5.0", e.getBatteryCurrent());
        assertEquals("18.5", e.getPVVoltage());
        assertEquals("3.5", e.getLoadCurrent());
        assertEquals("-10.0", e.getBatteryTemp());
        assertEquals("31.2", e.getControlTemp());
        assertEquals("123", e.getChargePower());
        assertEquals("13.8", e.getFloatingVoltage());
        assertEquals("11.1", e.getUnderOffVoltage());
        assertEquals("8", e.getLoadWorkTime());
        assertEquals(2, e.getType());
        assertEquals(1, e.getStatus());
        assertEquals(3, e.getChargeStatus());
        assertEquals(95, e.getChargeFullTimes());
        assertEquals("3.7", e.getInputCurrent());
        assertEquals(0L, AnalysisUtils.sendTime);
    }

    @Test
    public void decodesModelVersionSerialAndEnergyByTheRequestedStartRegister() {
        receive(40, reply(0x1A5B));
        receive(101, reply(0x5678, 0x1234));
        receive(103, reply(1234, 5678));

        Elements e = AnalysisUtils.curElements;
        assertEquals("TD2107", e.getDeviceType());
        assertEquals("201211", e.getVersionCode());
        assertEquals("12345678", e.getCodeHigh16() + e.getCodeLow16());
        assertEquals("123.4", e.getTotalEle());
        assertEquals("5.68", e.getTodayEle());
    }

    @Test
    public void dropsAWriteEchoAndParsesTheNextReply() {
        receive(0, AnalysisUtils.strToHexForSpace("01 06 80 24 00 01 21 C1"));
        assertEquals(0L, AnalysisUtils.sendTime);

        receive(103, reply(1234, 0));
        assertEquals("123.4", AnalysisUtils.curElements.getTotalEle());
    }

    @Test
    public void joinsTheTwoRegisterHalvesOfA32BitCount() {
        assertEquals(0x12345678, AnalysisUtils.high16((byte) 0x12, (byte) 0x34) | AnalysisUtils.low16((byte) 0x56, (byte) 0x78));
        assertEquals(0xABCD, AnalysisUtils.low16((byte) 0xAB, (byte) 0xCD));
        assertEquals(0xFFFFFFFFL / 60, AnalysisUtils.chargeAh(0xFFFF, 0xFFFF));
    }
}
