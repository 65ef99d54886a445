/*
 * Holds one snapshot of controller readings, target voltages, fault flags, counters and identity
 * strings as a mutable bean. The constructor fills every field by position, each getter returns
 * its field unchanged and each setter overwrites it without any check. toString renders all fields
 * for logs. No field is derived from another and no scaling or unit conversion happens here.
 * Because equals and hashCode are not overridden, two instances holding identical values are
 * unequal under equals.
 */
package com.welvetra.iconnect.bean;

/**
 * There is no no-argument constructor, so every instance is built through the 43-argument
 * constructor below.
 */
public class DeviceData {

    // 系统电压档位
    private Integer sysVoltage;
    // 蓄电池电压
    private double batteryVoltage;
    // 蓄电池充电电流
    private double batteryCurrent;
    // 电池板电压
    private double pvVoltage;
    // 负载电流
    private double loadCurrent;
    // 电池温度
    private double batteryTemp;
    // 控制器温度
    private double controlTemp;
    // 充电功率
    private Integer chargePower;
    // 充电安时数高16位
    private Integer chargeAhHigh16;
    // 充电安时数低16位
    private Integer chargeAhLow16;
    // 放电安时数高16位
    private Integer dischargeAhHigh16;
    // 放电安时数低16位
    private Integer dischargeAhLow16;
    // 浮充（目标）电压
    private double floatingVoltage;
    // 升压（目标）电压
    private double boostVoltage;
    // 欠压恢复电压
    private double underRecoveryVoltage;
    // 欠压断开电压
    private double underOffVoltage;
    // 负载工作时长
    private Integer loadWorkTime;
    // 结构参数：控制器类型
    private int type;
    // 状态参数
    private int status;
    // pv状态
    private int pvNormal;
    // 光伏板是否正在充电
    private int pvIsCharge;
    // 电池板是否过压
    private int pvOverVoltage;
    // 蓄电池欠压
    private int batteryUnderVoltage;
    // 蓄电池过压
    private int batteryOverVoltage;
    // 负载是否短路
    private int loadShort;
    // 负载是否过载
    private int loadOverload;
    // mppt状态
    private int mpptStatus;
    // 是否限功
    private int limitPowerStatus;
    // 是否恒压充电
    private int constantVoltageChargingStatus;
    // 是否过温保护
    private int overTempProtectionStatus;
    // 充电状态
    private int chargeStatus;
    // 结构参数：蓄电池低电压关机次数
    private int batteryUnderVoltageTimes;
    // 结构参数：控制器运行天数
    private int controlRunDays;
    // 结构参数：负载过载及短路保护次数
    private int loadOverTimes;
    // 结构参数：蓄电池充电达到饱和状态次数
    private int chargeFullTimes;
    // 光伏板输入电流
    private double inputCurrent;
    // 设备类型
    private String deviceType;
    // 设备版本编号
    private String versionCode;
    // 编码高16位
    private String codeHigh16;
    // 编码低16位
    private String codeLow16;
    // 结构参数：累计发电量
    private double totalEle;
    // 结构参数：今日发电量
    private double todayEle;
    // 最后通信时间
    private long lastTime;

    /**
     * Parameters follow the field declaration order. Many neighbours share a type: six doubles run
     * from batteryVoltage to controlTemp, and eighteen ints from type to chargeFullTimes. Swapping
     * two of them still compiles and silently stores values in the wrong fields. Integer
     * parameters accept null, but passing a null Integer where an int is expected throws
     * NullPointerException at the call site.
     */
    public DeviceData(Integer sysVoltage, double batteryVoltage, double batteryCurrent, double pvVoltage, double loadCurrent, double batteryTemp, double controlTemp, Integer chargePower, Integer chargeAhHigh16, Integer chargeAhLow16, Integer dischargeAhHigh16, Integer dischargeAhLow16, double floatingVoltage, double boostVoltage, double underRecoveryVoltage, double underOffVoltage, Integer loadWorkTime, int type, int status, int pvNormal, int pvIsCharge, int pvOverVoltage, int batteryUnderVoltage, int batteryOverVoltage, int loadShort, int loadOverload, int mpptStatus, int limitPowerStatus, int constantVoltageChargingStatus, int overTempProtectionStatus, int chargeStatus, int batteryUnderVoltageTimes, int controlRunDays, int loadOverTimes, int chargeFullTimes, double inputCurrent, String deviceType, String versionCode, String codeHigh16, String codeLow16, double totalEle, double todayEle, long lastTime) {
        // sysVoltage is boxed, so a null argument stays null. getSysVoltage then returns null, and
        // a caller that unboxes it to int gets a NullPointerException.
        this.sysVoltage = sysVoltage;
        this.batteryVoltage = batteryVoltage;
        this.batteryCurrent = batteryCurrent;
        this.pvVoltage = pvVoltage;
        this.loadCurrent = loadCurrent;
        this.batteryTemp = batteryTemp;
        this.controlTemp = controlTemp;
        this.chargePower = chargePower;
        // The charge and discharge amp-hour counts are kept as separate 16-bit halves and never
        // joined in this class. A caller joining them as high × 65536 + low gets 65538 for a high
        // half of 1 and a low half of 2.
        this.chargeAhHigh16 = chargeAhHigh16;
        this.chargeAhLow16 = chargeAhLow16;
        this.dischargeAhHigh16 = dischargeAhHigh16;
        this.dischargeAhLow16 = dischargeAhLow16;
        this.floatingVoltage = floatingVoltage;
        this.boostVoltage = boostVoltage;
        this.underRecoveryVoltage = underRecoveryVoltage;
        this.underOffVoltage = underOffVoltage;
        this.loadWorkTime = loadWorkTime;
        // type and status are stored as raw ints; nothing here decodes their bits or meaning.
        this.type = type;
        this.status = status;
        // The flag fields from pvNormal to chargeStatus accept any int, including values other
        // than 0 and 1, because no range is checked.
        this.pvNormal = pvNormal;
        this.pvIsCharge = pvIsCharge;
        this.pvOverVoltage = pvOverVoltage;
        this.batteryUnderVoltage = batteryUnderVoltage;
        this.batteryOverVoltage = batteryOverVoltage;
        this.loadShort = loadShort;
        this.loadOverload = loadOverload;
        this.mpptStatus = mpptStatus;
        this.limitPowerStatus = limitPowerStatus;
        this.constantVoltageChargingStatus = constantVoltageChargingStatus;
        this.overTempProtectionStatus = overTempProtectionStatus;
        this.chargeStatus = chargeStatus;
        // The four counters accept any int, negative values included.
        this.batteryUnderVoltageTimes = batteryUnderVoltageTimes;
        this.controlRunDays = controlRunDays;
        this.loadOverTimes = loadOverTimes;
        this.chargeFullTimes = chargeFullTimes;
        this.inputCurrent = inputCurrent;
        // The four strings are stored as passed; a null stays null and later prints as 'null' in
        // toString.
        this.deviceType = deviceType;
        this.versionCode = versionCode;
        // Unlike the amp-hour halves, the code halves are text, and they are never parsed or
        // joined here.
        this.codeHigh16 = codeHigh16;
        this.codeLow16 = codeLow16;
        // totalEle and todayEle are independent; nothing keeps the daily figure at or below the
        // total.
        this.totalEle = totalEle;
        this.todayEle = todayEle;
        // lastTime is taken from the argument; this class never reads the clock itself.
        this.lastTime = lastTime;
    }

    /**
     * May return null when the constructor or setter received null.
     */
    public Integer getSysVoltage() {
        return sysVoltage;
    }

    public void setSysVoltage(Integer sysVoltage) {
        this.sysVoltage = sysVoltage;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * As with every setter here, the value is written directly, without validation and without
     * notifying anyone.
     */
    public void setBatteryVoltage(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public double getBatteryCurrent() {
        return batteryCurrent;
    }

    public void setBatteryCurrent(double batteryCurrent) {
        this.batteryCurrent = batteryCurrent;
    }

    public double getPvVoltage() {
        return pvVoltage;
    }

    public void setPvVoltage(double pvVoltage) {
        this.pvVoltage = pvVoltage;
    }

    public double getLoadCurrent() {
        return loadCurrent;
    }

    public void setLoadCurrent(double loadCurrent) {
        this.loadCurrent = loadCurrent;
    }

    public double getBatteryTemp() {
        return batteryTemp;
    }

    public void setBatteryTemp(double batteryTemp) {
        this.batteryTemp = batteryTemp;
    }

    public double getControlTemp() {
        return controlTemp;
    }

    public void setControlTemp(double controlTemp) {
        this.controlTemp = controlTemp;
    }

    /**
     * chargePower is boxed like sysVoltage, so the same null rule applies when unboxing.
     */
    public Integer getChargePower() {
        return chargePower;
    }

    public void setChargePower(Integer chargePower) {
        this.chargePower = chargePower;
    }

    /**
     * Returns only the upper half; the lower half comes from getChargeAhLow16.
     */
    public Integer getChargeAhHigh16() {
        return chargeAhHigh16;
    }

    public void setChargeAhHigh16(Integer chargeAhHigh16) {
        this.chargeAhHigh16 = chargeAhHigh16;
    }

    public Integer getChargeAhLow16() {
        return chargeAhLow16;
    }

    public void setChargeAhLow16(Integer chargeAhLow16) {
        this.chargeAhLow16 = chargeAhLow16;
    }

    /**
     * Returns only the upper half; the lower half comes from getDischargeAhLow16.
     */
    public Integer getDischargeAhHigh16() {
        return dischargeAhHigh16;
    }

    public void setDischargeAhHigh16(Integer dischargeAhHigh16) {
        this.dischargeAhHigh16 = dischargeAhHigh16;
    }

    public Integer getDischargeAhLow16() {
        return dischargeAhLow16;
    }

    public void setDischargeAhLow16(Integer dischargeAhLow16) {
        this.dischargeAhLow16 = dischargeAhLow16;
    }

    public double getFloatingVoltage() {
        return floatingVoltage;
    }

    public void setFloatingVoltage(double floatingVoltage) {
        this.floatingVoltage = floatingVoltage;
    }

    public double getBoostVoltage() {
        return boostVoltage;
    }

    public void setBoostVoltage(double boostVoltage) {
        this.boostVoltage = boostVoltage;
    }

    public double getUnderRecoveryVoltage() {
        return underRecoveryVoltage;
    }

    public void setUnderRecoveryVoltage(double underRecoveryVoltage) {
        this.underRecoveryVoltage = underRecoveryVoltage;
    }

    public double getUnderOffVoltage() {
        return underOffVoltage;
    }

    public void setUnderOffVoltage(double underOffVoltage) {
        this.underOffVoltage = underOffVoltage;
    }

    /**
     * Boxed value that may be null; callers needing an int must check first.
     */
    public Integer getLoadWorkTime() {
        return loadWorkTime;
    }

    public void setLoadWorkTime(Integer loadWorkTime) {
        this.loadWorkTime = loadWorkTime;
    }

    /**
     * Raw int as received; interpretation is left to the caller.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Any int may come back here, because the setter and constructor accept any int.
     */
    public int getPvNormal() {
        return pvNormal;
    }

    public void setPvNormal(int pvNormal) {
        this.pvNormal = pvNormal;
    }

    public int getPvIsCharge() {
        return pvIsCharge;
    }

    public void setPvIsCharge(int pvIsCharge) {
        this.pvIsCharge = pvIsCharge;
    }

    public int getPvOverVoltage() {
        return pvOverVoltage;
    }

    public void setPvOverVoltage(int pvOverVoltage) {
        this.pvOverVoltage = pvOverVoltage;
    }

    public int getBatteryUnderVoltage() {
        return batteryUnderVoltage;
    }

    public void setBatteryUnderVoltage(int batteryUnderVoltage) {
        this.batteryUnderVoltage = batteryUnderVoltage;
    }

    public int getBatteryOverVoltage() {
        return batteryOverVoltage;
    }

    public void setBatteryOverVoltage(int batteryOverVoltage) {
        this.batteryOverVoltage = batteryOverVoltage;
    }

    public int getLoadShort() {
        return loadShort;
    }

    public void setLoadShort(int loadShort) {
        this.loadShort = loadShort;
    }

    public int getLoadOverload() {
        return loadOverload;
    }

    public void setLoadOverload(int loadOverload) {
        this.loadOverload = loadOverload;
    }

    public int getMpptStatus() {
        return mpptStatus;
    }

    public void setMpptStatus(int mpptStatus) {
        this.mpptStatus = mpptStatus;
    }

    public int getLimitPowerStatus() {
        return limitPowerStatus;
    }

    public void setLimitPowerStatus(int limitPowerStatus) {
        this.limitPowerStatus = limitPowerStatus;
    }

    public int getConstantVoltageChargingStatus() {
        return constantVoltageChargingStatus;
    }

    public void setConstantVoltageChargingStatus(int constantVoltageChargingStatus) {
        this.constantVoltageChargingStatus = constantVoltageChargingStatus;
    }

    public int getOverTempProtectionStatus() {
        return overTempProtectionStatus;
    }

    public void setOverTempProtectionStatus(int overTempProtectionStatus) {
        this.overTempProtectionStatus = overTempProtectionStatus;
    }

    /**
     * Returns the stored int unchanged; no mapping to named states exists in this class.
     */
    public int getChargeStatus() {
        return chargeStatus;
    }

    public void setChargeStatus(int chargeStatus) {
        this.chargeStatus = chargeStatus;
    }

    public int getBatteryUnderVoltageTimes() {
        return batteryUnderVoltageTimes;
    }

    public void setBatteryUnderVoltageTimes(int batteryUnderVoltageTimes) {
        this.batteryUnderVoltageTimes = batteryUnderVoltageTimes;
    }

    public int getControlRunDays() {
        return controlRunDays;
    }

    public void setControlRunDays(int controlRunDays) {
        this.controlRunDays = controlRunDays;
    }

    public int getLoadOverTimes() {
        return loadOverTimes;
    }

    public void setLoadOverTimes(int loadOverTimes) {
        this.loadOverTimes = loadOverTimes;
    }

    public int getChargeFullTimes() {
        return chargeFullTimes;
    }

    public void setChargeFullTimes(int chargeFullTimes) {
        this.chargeFullTimes = chargeFullTimes;
    }

    /**
     * Stored separately from batteryCurrent; no relation between the two currents is enforced.
     */
    public double getInputCurrent() {
        return inputCurrent;
    }

    public void setInputCurrent(double inputCurrent) {
        this.inputCurrent = inputCurrent;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The version is a String, so any ordering or comparison of versions is textual unless the
     * caller parses it.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Returns the stored text; it may be null.
     */
    public String getCodeHigh16() {
        return codeHigh16;
    }

    public void setCodeHigh16(String codeHigh16) {
        this.codeHigh16 = codeHigh16;
    }

    public String getCodeLow16() {
        return codeLow16;
    }

    public void setCodeLow16(String codeLow16) {
        this.codeLow16 = codeLow16;
    }

    /**
     * Returns exactly what was last set; there is no accumulation from todayEle.
     */
    public double getTotalEle() {
        return totalEle;
    }

    public void setTotalEle(double totalEle) {
        this.totalEle = totalEle;
    }

    public double getTodayEle() {
        return todayEle;
    }

    public void setTodayEle(double todayEle) {
        this.todayEle = todayEle;
    }

    /**
     * Returns the value given to the constructor or the last setLastTime call.
     */
    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Fields appear in declaration order. String fields are wrapped in single quotes, so an empty
     * string shows as '' and null shows as 'null'. Boxed nulls print as null without quotes.
     * Doubles use Double.toString, so 12.0 prints as 12.0 and 13.5 as 13.5.
     */
    @Override
    public String toString() {
        // The whole text is built on every call through string concatenation; no cached copy is
        // kept.
        return "DeviceData{" +
                "sysVoltage=" + sysVoltage +
                ", batteryVoltage=" + batteryVoltage +
                ", batteryCurrent=" + batteryCurrent +
                ", pvVoltage=" + pvVoltage +
                ", loadCurrent=" + loadCurrent +
                ", batteryTemp=" + batteryTemp +
                ", controlTemp=" + controlTemp +
                ", chargePower=" + chargePower +
                ", chargeAhHigh16=" + chargeAhHigh16 +
                ", chargeAhLow16=" + chargeAhLow16 +
                ", dischargeAhHigh16=" + dischargeAhHigh16 +
                ", dischargeAhLow16=" + dischargeAhLow16 +
                ", floatingVoltage=" + floatingVoltage +
                ", boostVoltage=" + boostVoltage +
                ", underRecoveryVoltage=" + underRecoveryVoltage +
                ", underOffVoltage=" + underOffVoltage +
                ", loadWorkTime=" + loadWorkTime +
                ", type=" + type +
                ", status=" + status +
                ", pvNormal=" + pvNormal +
                ", pvIsCharge=" + pvIsCharge +
                ", pvOverVoltage=" + pvOverVoltage +
                ", batteryUnderVoltage=" + batteryUnderVoltage +
                ", batteryOverVoltage=" + batteryOverVoltage +
                ", loadShort=" + loadShort +
                ", loadOverload=" + loadOverload +
                ", mpptStatus=" + mpptStatus +
                ", limitPowerStatus=" + limitPowerStatus +
                ", constantVoltageChargingStatus=" + constantVoltageChargingStatus +
                ", overTempProtectionStatus=" + overTempProtectionStatus +
                ", chargeStatus=" + chargeStatus +
                ", batteryUnderVoltageTimes=" + batteryUnderVoltageTimes +
                ", controlRunDays=" + controlRunDays +
                ", loadOverTimes=" + loadOverTimes +
                ", chargeFullTimes=" + chargeFullTimes +
                ", inputCurrent=" + inputCurrent +
                ", deviceType='" + deviceType + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", codeHigh16='" + codeHigh16 + '\'' +
                ", codeLow16='" + codeLow16 + '\'' +
                ", totalEle=" + totalEle +
                ", todayEle=" + todayEle +
                ", lastTime=" + lastTime +
                '}';
    }
}
