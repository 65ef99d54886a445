/*
 * Parses register frames arriving in fragments from a device and copies their decoded values into
 * the shared static curElements snapshot, which receiveData can also fill from a DeviceData
 * object. receiveMsg appends each fragment to the static contentData buffer and waits until a
 * frame with function code 3 holds its declared byte count plus two trailing bytes. It then walks
 * the data two bytes per register, numbering registers from dataStart, and scales, formats or
 * splits each one by that number. The remaining static helpers convert between bytes, shorts, hex
 * strings and binary strings, and work out a device type and version text from one packed
 * register.
 */
package com.welvetra.iconnect.utils;

import android.content.Context;
import android.util.Log;

import com.welvetra.iconnect.bean.DeviceData;
import com.welvetra.iconnect.bean.Elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static state, so every caller shares one buffer, one snapshot and one register
 * offset.
 */
public final class AnalysisUtils {

    /**
     * Mutable snapshot shared by the whole app; receiveData overwrites it wholesale, while
     * receiveMsg updates only the fields whose registers fall inside the frame it parses.
     */
    public static Elements curElements = new Elements();
    /**
     * Accumulates partial frames across receiveMsg calls; it is reset to empty after a full frame
     * is parsed, when the function code is not 3, and when parsing throws.
     */
    private static byte[] contentData = new byte[0];

    /**
     * Copies every DeviceData field into curElements, turning measured values into strings with
     * String.valueOf and passing flags, counters and codes through unchanged, so a stored reading
     * can fill the same snapshot that live frames update.
     */
    public static void receiveData(DeviceData deviceData) {
        try {
            // The setters run in order, so if one throws, the fields set before it keep their new
            // values and those after it keep their old ones.
            AnalysisUtils.curElements.setSysVoltage(String.valueOf(deviceData.getSysVoltage()));
            AnalysisUtils.curElements.setBatteryVoltage(String.valueOf(deviceData.getBatteryVoltage()));
            AnalysisUtils.curElements.setBatteryCurrent(String.valueOf(deviceData.getBatteryCurrent()));
            AnalysisUtils.curElements.setPVVoltage(String.valueOf(deviceData.getPvVoltage()));
            AnalysisUtils.curElements.setLoadCurrent(String.valueOf(deviceData.getLoadCurrent()));
            AnalysisUtils.curElements.setBatteryTemp(String.valueOf(deviceData.getBatteryTemp()));
            AnalysisUtils.curElements.setControlTemp(String.valueOf(deviceData.getControlTemp()));
            AnalysisUtils.curElements.setChargePower(String.valueOf(deviceData.getChargePower()));
            AnalysisUtils.curElements.setChargeAhHigh16(String.valueOf(deviceData.getChargeAhHigh16()));
            AnalysisUtils.curElements.setChargeAhLow16(String.valueOf(deviceData.getChargeAhLow16()));
            AnalysisUtils.curElements.setDischargeAhHigh16(String.valueOf(deviceData.getDischargeAhHigh16()));
            AnalysisUtils.curElements.setDischargeAhLow16(String.valueOf(deviceData.getDischargeAhLow16()));
            AnalysisUtils.curElements.setFloatingVoltage(String.valueOf(deviceData.getFloatingVoltage()));
            AnalysisUtils.curElements.setBoostVoltage(String.valueOf(deviceData.getBoostVoltage()));
            AnalysisUtils.curElements.setUnderRecoveryVoltage(String.valueOf(deviceData.getUnderRecoveryVoltage()));
            AnalysisUtils.curElements.setUnderOffVoltage(String.valueOf(deviceData.getUnderOffVoltage()));
            AnalysisUtils.curElements.setLoadWorkTime(String.valueOf(deviceData.getLoadWorkTime()));
            AnalysisUtils.curElements.setType(deviceData.getType());
            AnalysisUtils.curElements.setStatus(deviceData.getStatus());
            AnalysisUtils.curElements.setPVNormal(deviceData.getPvNormal());
            AnalysisUtils.curElements.setPVisCharge(deviceData.getPvIsCharge());
            AnalysisUtils.curElements.setPVOverVoltage(deviceData.getPvOverVoltage());
            AnalysisUtils.curElements.setBatteryUnderVoltage(deviceData.getBatteryUnderVoltage());
            AnalysisUtils.curElements.setBatteryOverVoltage(deviceData.getBatteryOverVoltage());
            AnalysisUtils.curElements.setLoadShort(deviceData.getLoadShort());
            AnalysisUtils.curElements.setLoadOverload(deviceData.getLoadOverload());
            AnalysisUtils.curElements.setMPPTStatus(deviceData.getMpptStatus());
            AnalysisUtils.curElements.setLimitPowerStatus(deviceData.getLimitPowerStatus());
            AnalysisUtils.curElements.setConstantVoltageChargingStatus(deviceData.getConstantVoltageChargingStatus());
            AnalysisUtils.curElements.setOverTempProtectionStatus(deviceData.getOverTempProtectionStatus());
            AnalysisUtils.curElements.setChargeStatus(deviceData.getChargeStatus());
            AnalysisUtils.curElements.setBatteryUnderVoltageTimes(deviceData.getBatteryUnderVoltageTimes());
            AnalysisUtils.curElements.setControlRunDays(deviceData.getControlRunDays());
            AnalysisUtils.curElements.setLoadOverTimes(deviceData.getLoadOverTimes());
            AnalysisUtils.curElements.setChargeFullTimes(deviceData.getChargeFullTimes());
            AnalysisUtils.curElements.setInputCurrent(String.valueOf(deviceData.getInputCurrent()));
            AnalysisUtils.curElements.setDeviceType(deviceData.getDeviceType());
            AnalysisUtils.curElements.setVersionCode(deviceData.getVersionCode());
            AnalysisUtils.curElements.setCodeLow16(deviceData.getCodeLow16());
            AnalysisUtils.curElements.setCodeHigh16(deviceData.getCodeHigh16());
            AnalysisUtils.curElements.setTotalEle(String.valueOf(deviceData.getTotalEle()));
            AnalysisUtils.curElements.setTodayEle(String.valueOf(deviceData.getTodayEle()));
            AnalysisUtils.curElements.setLastTime(deviceData.getLastTime());
        } catch (Exception e) {
            // The exception is logged and swallowed; callers get no signal that the snapshot was
            // only partly updated.
            e.printStackTrace();
            Log.e("exception", e.getMessage());
        }
    }

    /**
     * Returns a new array of bt1 followed by bt2; neither input is changed, and either may be
     * empty, e.g. {} and {0x01,0x03} give {0x01,0x03}.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * A frame is taken to be address byte, function code, byte count N, N data bytes and two
     * trailing bytes, so it is complete once the buffer holds 3 + N + 2 bytes; the two trailing
     * bytes are required but never read here. The context argument is not used in this method.
     */
    public static void receiveMsg(byte[] bytes, Context context) {
        try {
            // Every call appends first, so a frame split over several callbacks is rebuilt here
            // before any header byte is read.
            contentData = byteMerger(contentData, bytes);
            // 判断地址码、功能码、数据长度
            if (contentData.length < 3) {
                // Fewer than three bytes means the byte count is not yet known, so the buffered
                // bytes are kept for the next call.
                return;
            }
            int addressCode = contentData[0] & 0xFF;
            Log.e("addressCode", String.valueOf(addressCode));
            int functionCode = contentData[1] & 0xFF;
            Log.e("functionCode", String.valueOf(functionCode));
            // The byte count is read unsigned, 0 to 255; e.g. 0x50 asks for 80 data bytes, i.e. 40
            // registers, and a total of 85 bytes.
            int dataLen = contentData[2] & 0xFF;
            Log.e("length", String.valueOf(dataLen));
            Log.e("contentData", bytesToHexString(contentData));
            // 功能码不是03时清空缓存的数据
            if (functionCode != 3) {
                // After this reset the buffer is empty, so the length check just below always
                // returns early for a non-03 frame and nothing from it is parsed.
                contentData = new byte[0];
                AnalysisUtils.sendTime = 0L;
            }
            // 数据包不完整时等待后续数据
            if (contentData.length < 3 + dataLen + 2) {
                return;
            } else {
                if (functionCode != 3) {
                    return;
                }
                if (functionCode == 3) {
                    // dataStart gives the register number of the first data pair, so the same
                    // frame layout can carry a block starting at register 0 or at 101, for
                    // example.
                    int forStart = AnalysisUtils.dataStart;
                    System.out.println("------receiveMsg forStart:"+forStart);
                    List<Float> list=new ArrayList<>();
                    // i walks the data bytes two at a time while forStart counts registers; the
                    // first pair sits at indexes 3 and 4, just after the header.
                    for (int i = 0; i < dataLen; i += 2, forStart++) {
                        byte byte1 = contentData[3 + i];
                        byte byte2 = contentData[4 + i];
                        System.out.println(bytesToHexString(new byte[]{byte1,byte2}));
                        // Registers 41 to 100, sixty in all, are each read unsigned and divided by
                        // 1000, e.g. 0x04D2 = 1234 gives 1.234; none of them has a switch case
                        // below.
                        if (forStart >=41&&forStart<=100){
                            list.add(byteToInt(byte1, byte2)/1000.0f);
                        }
                        // The list reaches curElements only when the frame includes register 100;
                        // it is then reversed so register 100 comes first and register 41 last. A
                        // frame that starts after 41 stores a shorter list.
                        if (forStart == 100) {
                            Collections.reverse(list);
                            curElements.setEle60List(list);
                        }
                        // Each register number picks its decoding; numbers with no case, such as
                        // those handled by the list above, are skipped without error.
                        switch (forStart) {
                            case 0: {
                                Integer sysVol = byteToInt(byte1, byte2);
                                Log.e("sysVol", sysVol.toString());
                                curElements.setSysVoltage(sysVol.toString());
                                // Register 0 also stamps the snapshot with the current time in
                                // whole seconds since the epoch, so each frame that starts at
                                // register 0 refreshes lastTime.
                                curElements.setLastTime(System.currentTimeMillis()/1000);
                                break;
                            }
                            case 1: {
                                // Unsigned value scaled by one tenth, e.g. bytes 0x01 0x2C give
                                // 300 and store "30.0".
                                double batteryVol = byteToInt(byte1, byte2) / 10.0;
                                Log.e("batteryVol", String.valueOf(batteryVol));
                                curElements.setBatteryVoltage(String.valueOf(batteryVol));
                                break;
                            }
                            case 2: {
                                double batteryCurrent = byteToInt(byte1, byte2) / 10.0;
                                Log.e("batteryCurrent", String.valueOf(batteryCurrent));
                                curElements.setBatteryCurrent(String.valueOf(batteryCurrent));
                                break;
                            }
                            case 3: {
                                double pvVoltage = byteToInt(byte1, byte2) / 10.0;
                                Log.e("PVVoltage", String.valueOf(pvVoltage));
                                curElements.setPVVoltage(String.valueOf(pvVoltage));
                                break;
                            }
                            case 4: {
                                double loadCurrent = byteToInt(byte1, byte2) / 10.0;
                                Log.e("loadCurrent", String.valueOf(loadCurrent));
                                curElements.setLoadCurrent(String.valueOf(loadCurrent));
                                break;
                            }
                            case 5: {
                                // Temperatures are read as signed 16-bit values, so readings below
                                // zero survive: 0xFF 0x9C is -100 and stores "-10.0", whereas
                                // byteToInt would give 65436.
                                double batteryTemp = getShort(byte1, byte2) / 10.0;
                                Log.e("batteryTemp", "b1:" + Integer.toHexString(byte1 & 0xFF) + " b2:" + Integer.toHexString(byte2 & 0xFF) + " " + String.valueOf(batteryTemp));
                                curElements.setBatteryTemp(String.valueOf(batteryTemp));
                                break;
                            }
                            case 6: {
                                double controlTemp = getShort(byte1, byte2) / 10.0;
                                Log.e("controlTemp", "b1:" + Integer.toHexString(byte1 & 0xFF) + " b2:" + Integer.toHexString(byte2 & 0xFF) + " " + String.valueOf(controlTemp));
                                curElements.setControlTemp(String.valueOf(controlTemp));
                                break;
                            }
                            case 7: {
                                Integer chargePower = byteToInt(byte1, byte2);
                                Log.e("chargePower", chargePower.toString());
                                curElements.setChargePower(chargePower.toString());
                                break;
                            }
                            case 8: {
                                // The charge and discharge totals arrive as separate high and low
                                // 16-bit registers and are stored as two decimal strings; chargeAh
                                // can merge such a pair.
                                Integer high16 = byteToInt(byte1, byte2);
                                Log.e("high16", "b1:" + Integer.toHexString(byte1 & 0xFF) + " b2:" + Integer.toHexString(byte2 & 0xFF) + " " + String.valueOf(high16));
                                curElements.setChargeAhHigh16(high16.toString());
                                break;
                            }
                            case 9: {
                                Integer low16 = byteToInt(byte1, byte2);
                                Log.e("low16", low16.toString());
                                curElements.setChargeAhLow16(low16.toString());
                                break;
                            }
                            case 10: {
                                Integer disHigh16 = byteToInt(byte1, byte2);
                                Log.e("disHigh16", disHigh16.toString());
                                curElements.setDischargeAhHigh16(disHigh16.toString());
                                break;
                            }
                            case 11: {
                                Integer disLow16 = byteToInt(byte1, byte2);
                                Log.e("disLow16", "b1:" + Integer.toHexString(byte1 & 0xFF) + " b2:" + Integer.toHexString(byte2 & 0xFF) + " " + String.valueOf(disLow16));
                                curElements.setDischargeAhLow16(disLow16.toString());
                                break;
                            }
                            case 12: {
                                double floatingVoltage = byteToInt(byte1, byte2) / 10.0;
                                Log.e("floatingVoltage", String.valueOf(floatingVoltage));
                                curElements.setFloatingVoltage(String.valueOf(floatingVoltage));
                                break;
                            }
                            case 13: {
                                double boostVoltage = byteToInt(byte1, byte2) / 10.0;
                                Log.e("boostVoltage", String.valueOf(boostVoltage));
                                curElements.setBoostVoltage(String.valueOf(boostVoltage));
                                break;
                            }
                            case 14: {
                                double underRecoveryVoltage = byteToInt(byte1, byte2) / 10.0;
                                Log.e("underRecoveryVoltage", String.valueOf(underRecoveryVoltage));
                                curElements.setUnderRecoveryVoltage(String.valueOf(underRecoveryVoltage));
                                break;
                            }
                            case 15: {
                                double underOffVoltage = byteToInt(byte1, byte2) / 10.0;
                                Log.e("underOffVoltage", String.valueOf(underOffVoltage));
                                curElements.setUnderOffVoltage(String.valueOf(underOffVoltage));
                                break;
                            }
                            case 16: {
                                Integer loadWorkTime = byteToInt(byte1, byte2);
                                Log.e("loadWorkTime", loadWorkTime.toString());
                                curElements.setLoadWorkTime(loadWorkTime.toString());
                                break;
                            }
                            case 17: {
                                Integer type = byteToInt(byte1, byte2);
                                Log.e("type", type.toString());
                                curElements.setType(type);
                                break;
                            }
                            case 18: {
                                Integer status = byteToInt(byte1, byte2);
                                Log.e("status", status.toString());
                                curElements.setStatus(status);
                                break;
                            }
                            case 19: {
                                Integer PVNormal = byteToInt(byte1, byte2);
                                Log.e("PVNormal", PVNormal.toString());
                                curElements.setPVNormal(PVNormal);
                                break;
                            }
                            case 20: {
                                Integer PVisCharge = byteToInt(byte1, byte2);
                                Log.e("PVisCharge", PVisCharge.toString());
                                curElements.setPVisCharge(PVisCharge);
                                break;
                            }
                            case 21: {
                                Integer PVOverVoltage = byteToInt(byte1, byte2);
                                Log.e("PVOverVoltage", PVOverVoltage.toString());
                                curElements.setPVOverVoltage(PVOverVoltage);
                                break;
                            }
                            case 22: {
                                Integer batteryUnderVoltage = byteToInt(byte1, byte2);
                                Log.e("batteryUnderVoltage", batteryUnderVoltage.toString());
                                curElements.setBatteryUnderVoltage(batteryUnderVoltage);
                                break;
                            }
                            case 23: {
                                Integer batteryOverVoltage = byteToInt(byte1, byte2);
                                Log.e("batteryOverVoltage", batteryOverVoltage.toString());
                                curElements.setBatteryOverVoltage(batteryOverVoltage);
                                break;
                            }
                            case 24: {
                                Integer loadShort = byteToInt(byte1, byte2);
                                Log.e("loadShort", loadShort.toString());
                                curElements.setLoadShort(loadShort);
                                break;
                            }
                            case 25: {
                                Integer loadOverload = byteToInt(byte1, byte2);
                                Log.e("loadOverload", loadOverload.toString());
                                curElements.setLoadOverload(loadOverload);
                                break;
                            }
                            case 26: {
                                Integer MPPTStatus = byteToInt(byte1, byte2);
                                Log.e("MPPTStatus", MPPTStatus.toString());
                                curElements.setMPPTStatus(MPPTStatus);
                                break;
                            }
                            case 27: {
                                Integer limitPowerStatus = byteToInt(byte1, byte2);
                                Log.e("limitPowerStatus", limitPowerStatus.toString());
                                curElements.setLimitPowerStatus(limitPowerStatus);
                                break;
                            }
                            case 28: {
                                Integer constantVoltageChargingStatus = byteToInt(byte1, byte2);
                                Log.e("constantVoltageChargingStatus", constantVoltageChargingStatus.toString());
                                curElements.setConstantVoltageChargingStatus(constantVoltageChargingStatus);
                                break;
                            }
                            case 29: {
                                Integer overTempProtectionStatus = byteToInt(byte1, byte2);
                                Log.e("overTempProtectionStatus", overTempProtectionStatus.toString());
                                curElements.setOverTempProtectionStatus(overTempProtectionStatus);
                                break;
                            }
                            case 30: {
                                Integer chargeStatus = byteToInt(byte1, byte2);
                                Log.e("chargeStatus", chargeStatus.toString());
                                curElements.setChargeStatus(chargeStatus);
                                break;
                            }
                            case 31: {
                                Integer batteryUnderVoltageTimes = byteToInt(byte1, byte2);
                                Log.e("batteryUnderVoltageTimes", batteryUnderVoltageTimes.toString());
                                curElements.setBatteryUnderVoltageTimes(batteryUnderVoltageTimes);
                                break;
                            }
                            case 32: {
                                Integer controlRunDays = byteToInt(byte1, byte2);
                                Log.e("controlRunDays", controlRunDays.toString());
                                curElements.setControlRunDays(controlRunDays);
                                break;
                            }
                            case 33: {
                                Integer loadOverTimes = byteToInt(byte1, byte2);
                                Log.e("loadOverTimes", loadOverTimes.toString());
                                curElements.setLoadOverTimes(loadOverTimes);
                                break;
                            }
                            case 34: {
                                Integer chargeFullTimes = byteToInt(byte1, byte2);
                                Log.e("chargeFullTimes", chargeFullTimes.toString());
                                curElements.setChargeFullTimes(chargeFullTimes);
                                break;
                            }
                            case 35: {
                                // Registers 35, 36, 37 and 39 are decoded and logged only; nothing
                                // is written to curElements for them.
                                Integer appControlLoad = byteToInt(byte1, byte2);
                                Log.e("appControlLoad", appControlLoad.toString());
                                break;
                            }
                            case 36: {
                                Integer appReadCmd = byteToInt(byte1, byte2);
                                Log.e("appReadCmd", appReadCmd.toString());
                                break;
                            }
                            case 37: {
                                Integer appWriteCmd = byteToInt(byte1, byte2);
                                Log.e("appWriteCmd", appWriteCmd.toString());
                                break;
                            }
                            case 38: {
                                // Same one-tenth scaling as the voltages, e.g. 0x00 0x7B gives 123
                                // and stores "12.3".
                                double inputCurrent = byteToInt(byte1, byte2) / 10.0;
                                Log.e("inputCurrent", String.valueOf(inputCurrent));
                                curElements.setInputCurrent(String.valueOf(inputCurrent));
                                break;
                            }
                            case 39: {
                                Integer recover = byteToInt(byte1, byte2);
                                Log.e("recover", recover.toString());
                                break;
                            }
                            case 40: {
                                // The register becomes a 16-character binary string, most
                                // significant bit first, that the steps below slice by position.
                                String twoBytes = hexStringToBinaryString(bytesToHexString(new byte[]{byte1, byte2}));
                                System.out.println("--twoBytes:" + twoBytes);
                                // modelCode is the high nibble of the first byte, 0 to 15, taken from
                                // the byte rather than from the string.
                                String modelCode = String.valueOf(getHigh4(byte1));
                                Log.e("code1", modelCode);
                                // Character 4 is bit 11 of the register, the top bit of the first
                                // byte's low nibble, and picks the family used by deviceType.
                                String familyFlag = String.valueOf(twoBytes.charAt(4));
                                Log.e("code2", familyFlag);
                                curElements.setDeviceType(deviceType(modelCode, familyFlag));
                                // Hardware version is characters 5 and 6, software version
                                // characters 8 to 10 and sub-version characters 12 to 15;
                                // characters 7 and 11 are not used. E.g. 0x15 0x2B gives
                                // "0001010100101011": model 1, family "0" (LD24V), hardware "10" =
                                // 2, software "001" = 1, sub "1011" = 11, version "202111".
                                String hardwareVersion = twoBytes.substring(5, 7);
                                Log.e("code3", hardwareVersion);
                                String softwareVersion = twoBytes.substring(8, 11);
                                Log.e("code4", softwareVersion);
                                String softwareSubVersion = twoBytes.substring(12);
                                Log.e("code5", softwareSubVersion);
                                curElements.setVersionCode(versionCode(hardwareVersion, softwareVersion, softwareSubVersion));
                                break;
                            }
                            case 101: {
                                // Registers 101 and 102 keep the raw bytes as a four-digit
                                // lowercase hex string instead of a number, e.g. 0x0A 0xFF stores
                                // "0aff".
                                String codeLow16 = bytesToHexString(new byte[]{byte1, byte2});
                                Log.e("codeLow16", codeLow16);
                                curElements.setCodeLow16(codeLow16);
                                break;
                            }
                            case 102: {
                                String codeHigh16 = bytesToHexString(new byte[]{byte1, byte2});
                                Log.e("codeHigh16", codeHigh16);
                                curElements.setCodeHigh16(codeHigh16);
                                break;
                            }
                            case 103: {
                                // Total energy is scaled by one tenth, whereas today's energy
                                // below is scaled by one thousandth and passed through
                                // AppUtils.save2 before it is logged and stored.
                                double totalEle = byteToInt(byte1, byte2) / 10.0;
                                Log.e("totalEle", String.valueOf(totalEle));
                                curElements.setTotalEle(String.valueOf(totalEle));
                                break;
                            }
                            case 104: {
                                double todayEle = byteToInt(byte1, byte2) / 1000.0;
                                Log.e("todayEle", String.valueOf(AppUtils.save2(todayEle)));
                                curElements.setTodayEle(String.valueOf(AppUtils.save2(todayEle)));
                                break;
                            }
                        }
                    }
                }
            }
            // 解析完成后清空缓存的数据
            contentData = new byte[0];
            // sendTime is zeroed wherever the buffer is cleared; bytes past the end of the parsed
            // frame are dropped together with the frame.
            AnalysisUtils.sendTime = 0L;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("exception", e.getMessage());
            // Clearing the buffer on any exception stops a bad frame from being prefixed to every
            // later fragment, which would make each later parse fail too.
            contentData = new byte[0];
            AnalysisUtils.sendTime = 0L;
        }
    }
    /*
     * 将字节数组转换为16进制字符串
     * @param bArray bArray
     * @return 返回16进制字符串
     */
    public static String bytesToHexString(byte[] bArray) {
        // Produces lowercase hex with two digits per byte, e.g. {0x0A, 0xFF} gives "0aff".
        StringBuilder sb = new StringBuilder("");
        if (bArray == null || bArray.length <= 0) {
            // Null or empty input returns null, not "", so callers passing the result on, as
            // hexStringToBinaryString does, get an exception for an empty array.
            return null;
        }
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending: (byte) 0xFF would
            // otherwise give "ffffffff".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2) {
                // Pads single-digit values so every byte takes exactly two characters, e.g. 0x0A
                // becomes "0a" rather than "a".
                sb.append(0);
            }
            sb.append(sTemp);
        }
        return sb.toString();
    }

    /*
     * 将字节数组转换为16进制字符串，转变后的HexString带有空格不适用于发送到模块
     * @param bArray bArray
     * @return 返回16进制字符串
     */
    public static String bytesToHexStringWithSpace(byte[] bArray) {
        // Same encoding as bytesToHexString with one space between bytes, e.g. {0x0A, 0xFF} gives
        // "0a ff"; strToHexForSpace reads this form back.
        StringBuilder sb = new StringBuilder("");
        if (bArray == null || bArray.length <= 0) {
            return null;
        }
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // The separator is written before every byte but the first, so there is no leading or
            // trailing space.
            if (i != 0) {
                sb.append(" ");
            }
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp);
        }
        return sb.toString();
    }

    /**
     * Treats both bytes as unsigned, giving 0 to 65535, e.g. 0x12, 0x34 gives 18 * 256 + 52 =
     * 4660.
     */
    public static int byteToInt(byte byteHigh8, byte byteLow8) {
        return (byteHigh8 & 0xFF) * 256 + (byteLow8 & 0xFF);
    }

    /**
     * short to byte 将short数据转为byte[]（低字节在前）
     *
     * @param n short数据
     * @return 两字节数组
     */
    public static byte[] shortToByte(short n) {
        // Little-endian: 0x1234 gives {0x34, 0x12}, the reverse of getByteArray.
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            b[i] = new Integer(n & 0xff).byteValue();
            // The arithmetic shift keeps the sign for negative shorts, but only the low byte is
            // kept each pass, so -2 (0xFFFE) still gives {0xFE, 0xFF}.
            n = (short) (n >> 8);
        }
        return b;
    }

    /**
     * Big-endian: 0x1234 gives {0x12, 0x34}, the same order that byteToInt and getShort expect.
     */
    public static byte[] getByteArray(short data) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((data & 0xff00) >> 8);
        bytes[1] = (byte) (data & 0xff);
        return bytes;
    }

    /**
     * 将16进制文件，已空格分隔的，转换成字符byte
     *
     * @param data data
     * @return byte[]
     */
    public static byte[] strToHexForSpace(String data) {
        // Null or empty input returns null rather than an empty array.
        if (data == null || data.length() <= 0) {
            return null;
        }
        // Splits on single spaces only, so a double space yields an empty token and
        // Integer.parseInt throws NumberFormatException.
        String[] datas = data.split(" ");
        byte[] array = new byte[datas.length];
        for (int i = 0; i < datas.length; i++) {
            // Tokens above 7f wrap when cast, e.g. "ff" parses as 255 and is stored as the byte
            // -1.
            array[i] = (byte) Integer.parseInt(datas[i], 16);
        }
        return array;
    }

    /**
     * 将16进制字符串转换成二进制字符串
     *
     * @param str str
     * @return String
     */
    public static String hexStringToBinaryString(String str) {
        // Integer.parseInt throws for null, for non-hex text, and for values beyond
        // Integer.MAX_VALUE such as "ffffffff"; only the low 16 bits of the parsed value reach the
        // result.
        int inta = Integer.parseInt(str, 16);
        return toBinaryString(inta);
    }

    /**
     * Lookup table for the bit characters in toBinaryString, indexed by the bit value 0 or 1.
     */
    static final char[] digits = {
            '0', '1'
    };

    // 固定输出16位的二进制字符串（取低16位，高位补0）
    public static String toBinaryString(int i) {
        // The loop fills the buffer from the end and stops after exactly 16 bits, so charPos is
        // always 0 on return and the string is always 16 characters long.
        char[] buf = new char[16];
        int charPos = 16;

        do {
            buf[--charPos] = digits[i & 1];
            // The unsigned shift brings in zeros, so bits above 15 are dropped and a negative
            // input cannot make the loop run longer: 0x0A3F gives "0000101000111111".
            i >>>= 1;
        } while (charPos > 0);

        return new String(buf, charPos, 16);
    }

    /**
     * 将二进制字符串转换成十进制
     *
     * @param binary binary
     * @return int
     */
    public static int byteToDecimal(String binary) {
        // Parses base 2, e.g. "1011" gives 11; an empty or non-binary string throws
        // NumberFormatException.
        return Integer.valueOf(binary, 2);
    }

    /**
     * @param headCode byte
     * @return int
     * @discription 获取数据头高四位的十进制数值
     */
    public static int getHigh4(byte headCode) {
        // Keeps the top four bits and shifts them down, e.g. 0xA7 gives 10; masking first stops
        // the sign of a negative byte from leaking into the result.
        int high4 = (headCode & 240) >> 4;
        return high4;
    }

    /**
     * @param headCode byte
     * @return int
     * @discription 获取数据头低四位的十进制数值
     */
    public static int getLow4(byte headCode) {
        // Keeps only the bottom four bits, e.g. 0xA7 gives 7.
        int low4 = (headCode & 15);
        return low4;
    }


    /**
     * byte[] to short两字节
     *
     * @param b1 高字节
     * @param b2 低字节
     * @return 有符号short
     */
    public static short getShort(byte b1, byte b2) {
        // b1 is sign-extended when shifted, and the short cast keeps the low 16 bits, so the
        // result is signed: 0xFF, 0x9C gives -100 and 0x00, 0x64 gives 100.
        return (short) ((b1 << 8) | (b2 & 0xff));
    }

    /**
     * 四字节的高低位处理
     *
     * @param byte1 byte1
     * @param byte2 byte2
     * @return int
     */
    public static int high16(byte byte1, byte byte2) {
        // Places the two bytes in bits 31 to 16 and leaves the low 16 bits zero, so OR-ing with
        // low16 of the next two bytes rebuilds a 32-bit value; 0x80 as byte1 makes the result
        // negative.
        int twoBytes = ((byte1 & 0xFF) << 24 | (byte2 & 0xFF) << 16);
        return twoBytes;
    }

    public static int low16(byte byte3, byte byte4) {
        // Places the two bytes in bits 15 to 0 as an unsigned value, e.g. 0x01, 0x02 gives 258.
        int twoBytes = ((byte3 & 0xFF) << 8 | (byte4) & (0xFF));
        return twoBytes;
    }

    public static int chargeAh(Integer high16, Integer low16) {
        // Joins the two halves in long arithmetic before dividing by 60 with integer division,
        // e.g. high 1 and low 3600 give 65536 + 3600 = 69136, then 1152; a null argument throws
        // NullPointerException on unboxing.
        return (int) ((((long) high16 << 16) + low16) / 60);
    }

    /**
     * @param modelCode 高四位数值
     * @param familyFlag 类型标志位
     * @return String
     * @discription 根据数据头获取设备类型
     */
    private static String deviceType(String modelCode, String familyFlag) {
        // modelCode is compared as decimal text, so the caller passes the nibble as "10" to "15",
        // not as hex letters.
        String deviceType = "";
        // Only familyFlag "0" or "1" selects a family. Any other value, or a modelCode not listed, returns
        // an empty string.
        if (familyFlag.equals("0")) {
            // Within family "0" only codes "1" to "8" are listed; for example, model 3 with family
            // 0 gives "OD24V".
            if (modelCode.equals("1")) {
                deviceType = "LD24V";
            } else if (modelCode.equals("2")) {
                deviceType = "SD24V";
            } else if (modelCode.equals("3")) {
                deviceType = "OD24V";
            } else if (modelCode.equals("4")) {
                deviceType = "LDPro24V";
            } else if (modelCode.equals("5")) {
                deviceType = "LDPro48V";
            }  else if (modelCode.equals("6")) {
                deviceType = "SD48V";
            } else if (modelCode.equals("7")) {
                deviceType = "SD24VDB";
            } else if (modelCode.equals("8")) {
                deviceType = "SD4830S";
            }
        }
        // Family "1" lists codes "1" to "16"; for example, model 9 with family 1 gives
        // "TD4820Pro".
        if (familyFlag.equals("1")) {
            if (modelCode.equals("1")) {
                deviceType = "TD2107";
            } else if (modelCode.equals("2")) {
                deviceType = "TD2207";
            } else if (modelCode.equals("3")) {
                deviceType = "TD2307";
            } else if (modelCode.equals("4")) {
                deviceType = "TD2210TU";
            } else if (modelCode.equals("5")) {
                deviceType = "TD2310TU";
            }  else if (modelCode.equals("6")) {
                deviceType = "TD2410TU";
            } else if (modelCode.equals("7")) {
                deviceType = "TD2407";
            } else if (modelCode.equals("8")) {
                deviceType = "TD4615TU";
            }
            else if (modelCode.equals("9")) {
                deviceType = "TD4820Pro";
            } else if (modelCode.equals("10")) {
                deviceType = "TD2412TU";
            } else if (modelCode.equals("11")) {
                deviceType = "TD1105";
            } else if (modelCode.equals("12")) {
                deviceType = "TD4415TU";
            } else if (modelCode.equals("13")) {
            deviceType = "TD2612TU";
            } else if (modelCode.equals("14")) {
                deviceType = "TD2512TU";
            } else if (modelCode.equals("15")) {
                deviceType = "TD4515Pro";
            } else if (modelCode.equals("16")) {
                deviceType = "TD41020Pro";
            }
        }
        return deviceType;
    }

    /**
     * @param hardwareVersion hardwareVersion
     * @param softwareVersion softwareVersion
     * @param softwareSubVersion softwareSubVersion
     * @return String
     * @discription 根据硬件版本号、软件版本号、 软件子版本号获取设备版本号
     */
    private static String versionCode(String hardwareVersion, String softwareVersion, String softwareSubVersion) {
        // Each binary part is turned to decimal and the results are joined after the literal "20"
        // with no separator, e.g. "10", "001" and "1011" give 2, 1 and 11 and so "202111".
        return "20" + String.valueOf(AnalysisUtils.byteToDecimal(hardwareVersion)) + String.valueOf(AnalysisUtils.byteToDecimal(softwareVersion)) + String.valueOf(AnalysisUtils.byteToDecimal(softwareSubVersion));
    }

    /**
     * Register number of the first data pair in the next frame; receiveMsg only reads it and
     * counts up from it in a local copy, so callers set it before each frame arrives.
     */
    public static int dataStart = 0;

    /**
     * Zeroed by receiveMsg each time its buffer is cleared; nothing else in this class sets or
     * reads it.
     */
    public static long sendTime;
}
