/*
 * Serializable holder for values read back from a device: readings and settings as String fields,
 * flags and counters as int fields, a List of Float values and a long timestamp. Nothing here
 * parses, validates or converts. Each getter returns its field and each setter stores its argument
 * unchanged, so the code that decodes a reply fills an instance through the setters and other code
 * reads it back through the getters. The field groups marked by the comments share one object, so
 * one instance can hold values from more than one reply kind at once.
 */
package com.welvetra.iconnect.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//锂电
public class Elements  implements Serializable{

	/**
	 * None of the int fields is set in the constructor, so each starts at Java's default of 0
	 * until its setter runs. Nothing here tells a 0 received from a device apart from a field that
	 * was never set.
	 */
	private int type,status,PVNormal,PVisCharge,PVOverVoltage,batteryUnderVoltage,
	batteryOverVoltage,loadShort,loadOverload,MPPTStatus,limitPowerStatus,constantVoltageChargingStatus,
	overTempProtectionStatus,chargeStatus,batteryUnderVoltageTimes,controlRunDays,loadOverTimes,chargeFullTimes;
	/**MPPT锂电电量查询返回*/
	private String sysVoltage,batteryVoltage,batteryCurrent,PVVoltage,loadCurrent,batteryTemp,controlTemp,
	chargePower,chargeAhHigh16,dischargeAhHigh16,dischargeAhLow16,chargeAhLow16,floatingVoltage,boostVoltage,
	underRecoveryVoltage,underOffVoltage,loadWorkTime; 
	/**光伏充电器电量查询返回**/
	private String inputCurrent,deviceType,versionCode;
	/**
	 * Starts as an empty ArrayList from the constructor. The getter hands out this same list, so a
	 * caller that adds to it changes this object's contents directly.
	 */
	private List<Float> ele60List; 
	/**充电桩电量返回**/
	private String codeHigh16,codeLow16,totalEle,todayEle;
	/**
	 * Holds 0 after construction and is never updated by the class itself, so it changes only
	 * through setLastTime.
	 */
	private long lastTime;

	/**最后一次查询数据*/
	public long getLastTime() {
		return lastTime;
	}

	/**
	 * Stored unchanged, with no check against the previous value, so a smaller or negative time is
	 * accepted.
	 */
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * Every String field is set to an empty string and ele60List to a new empty list. Until a
	 * setter passes null, the getters return non-null values and callers can use String or List
	 * methods without a null check.
	 */
	public Elements() {
		this.sysVoltage="";
		this.batteryVoltage="";
		this.batteryCurrent="";
		this.PVVoltage="";
		this.loadCurrent="";
		this.batteryTemp="";
		this.controlTemp="";
		this.chargePower="";
		this.chargeAhHigh16="";
		this.chargeAhLow16="";
		this.dischargeAhHigh16="";
		this.dischargeAhLow16="";
		this.floatingVoltage="";
		this.boostVoltage="";
		this.underRecoveryVoltage="";
		this.underOffVoltage="";
		this.loadWorkTime="";
		/**光伏充电器电量查询返回**/
		this.inputCurrent="";
		this.deviceType="";
		this.versionCode="";
		this.ele60List = new ArrayList<>();
		/**充电桩电量返回**/
		this.codeHigh16="";
		this.codeLow16="";
		this.totalEle="";
		this.todayEle="";
		lastTime=0;
	}

	public String getSysVoltage() {
		return sysVoltage;
	}

	public void setSysVoltage(String sysVoltage) {
		this.sysVoltage = sysVoltage;
	}

	public String getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(String batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public String getBatteryCurrent() {
		return batteryCurrent;
	}

	public void setBatteryCurrent(String batteryCurrent) {
		this.batteryCurrent = batteryCurrent;
	}

	public String getPVVoltage() {
		return PVVoltage;
	}

	public void setPVVoltage(String pVVoltage) {
		// Field and parameter differ only in the case of their first letter, so this plain
		// assignment writes the field; the same holds for the other setters written without this.
		PVVoltage = pVVoltage;
	}

	public String getLoadCurrent() {
		return loadCurrent;
	}

	public void setLoadCurrent(String loadCurrent) {
		this.loadCurrent = loadCurrent;
	}

	public String getBatteryTemp() {
		return batteryTemp;
	}

	public void setBatteryTemp(String batteryTemp) {
		this.batteryTemp = batteryTemp;
	}

	public String getControlTemp() {
		return controlTemp;
	}

	public void setControlTemp(String controlTemp) {
		this.controlTemp = controlTemp;
	}

	public String getChargePower() {
		return chargePower;
	}

	public void setChargePower(String chargePower) {
		this.chargePower = chargePower;
	}

	/**
	 * The High16 and Low16 values are kept as two separate strings, and no member of this class
	 * joins them, so combining a pair is up to the caller.
	 */
	public String getChargeAhHigh16() {
		return chargeAhHigh16;
	}

	public void setChargeAhHigh16(String chargeAhHigh16) {
		this.chargeAhHigh16 = chargeAhHigh16;
	}

	public String getChargeAhLow16() {
		return chargeAhLow16;
	}

	public void setChargeAhLow16(String chargeAhLow16) {
		this.chargeAhLow16 = chargeAhLow16;
	}

	public String getDischargeAhHigh16() {
		return dischargeAhHigh16;
	}

	public void setDischargeAhHigh16(String dischargeAhHigh16) {
		this.dischargeAhHigh16 = dischargeAhHigh16;
	}

	public String getDischargeAhLow16() {
		return dischargeAhLow16;
	}

	public void setDischargeAhLow16(String dischargeAhLow16) {
		this.dischargeAhLow16 = dischargeAhLow16;
	}

	public String getFloatingVoltage() {
		return floatingVoltage;
	}

	public void setFloatingVoltage(String floatingVoltage) {
		this.floatingVoltage = floatingVoltage;
	}

	public String getBoostVoltage() {
		return boostVoltage;
	}

	public void setBoostVoltage(String boostVoltage) {
		this.boostVoltage = boostVoltage;
	}

	public String getUnderRecoveryVoltage() {
		return underRecoveryVoltage;
	}

	public void setUnderRecoveryVoltage(String underRecoveryVoltage) {
		this.underRecoveryVoltage = underRecoveryVoltage;
	}

	public String getUnderOffVoltage() {
		return underOffVoltage;
	}

	public void setUnderOffVoltage(String underOffVoltage) {
		this.underOffVoltage = underOffVoltage;
	}

	public String getLoadWorkTime() {
		return loadWorkTime;
	}

	public void setLoadWorkTime(String loadWorkTime) {
		this.loadWorkTime = loadWorkTime;
	}

	public int getType() {
		return type;
	}

	/**
	 * Any int is accepted; this class defines no allowed values for type or status.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPVNormal() {
		return PVNormal;
	}

	public void setPVNormal(int pVNormal) {
		PVNormal = pVNormal;
	}

	public int getPVisCharge() {
		return PVisCharge;
	}

	public void setPVisCharge(int pVisCharge) {
		PVisCharge = pVisCharge;
	}

	public int getPVOverVoltage() {
		return PVOverVoltage;
	}

	public void setPVOverVoltage(int pVOverVoltage) {
		PVOverVoltage = pVOverVoltage;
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

	public int getMPPTStatus() {
		return MPPTStatus;
	}

	public void setMPPTStatus(int mPPTStatus) {
		MPPTStatus = mPPTStatus;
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

	public String getInputCurrent() {
		return inputCurrent;
	}

	public void setInputCurrent(String inputCurrent) {
		this.inputCurrent = inputCurrent;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * Returns the live list rather than a copy, which is null after setEle60List(null).
	 */
	public List<Float> getEle60List() {
		return ele60List;
	}

	/**
	 * Stores the given reference, which may be null and then replaces the constructor's empty
	 * list. Because Elements is Serializable, this list is written along with it, so a list passed
	 * here must itself be serializable or serialization fails with NotSerializableException.
	 */
	public void setEle60List(List<Float> ele60List) {
		this.ele60List = ele60List;
	}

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

	public String getTotalEle() {
		return totalEle;
	}

	public void setTotalEle(String totalEle) {
		this.totalEle = totalEle;
	}

	public String getTodayEle() {
		return todayEle;
	}

	public void setTodayEle(String todayEle) {
		this.todayEle = todayEle;
	}


}
