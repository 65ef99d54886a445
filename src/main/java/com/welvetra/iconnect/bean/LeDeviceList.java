/*
 * Keeps BLE devices found by a scan in a public list, skipping duplicates by equals, with lookup
 * by position or by device.
 */
package com.welvetra.iconnect.bean;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * 扫描结果设备集合
 *
 */
public class LeDeviceList {
	/**
	 * 是否正在搜索BLE设备
	 */
	boolean isScandBLE = false;
	/**
	 * 存储所有搜索到的BLE设备
	 */
	public ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

	/**
	 * 添加一个新设备到列表中
	 * 
	 * @param rssi 信号强度，仅用于日志
	 * @param device 扫描到的设备
	 */
	public boolean addDevice(int rssi, BluetoothDevice device) {
		// contains uses BluetoothDevice.equals, so a device seen again in a later scan result is
		// not added twice and addDevice returns false.
		if (!mLeDevices.contains(device)) {
			System.out.println("!mLeDevices.contains(device)...rssi:" + rssi);
			mLeDevices.add(device);
			return true;
		}
		return false;

	}

	public BluetoothDevice getDevice(int position) {
		return mLeDevices.get(position);
	}

	/**
	 * Returns 10 when the device is in the list and 0 otherwise, including when the list is empty.
	 */
	public int getIsP(BluetoothDevice paitDevice) {
		if (mLeDevices.size() > 0) {
			for (BluetoothDevice leDevice : mLeDevices) {
				if (leDevice.equals(paitDevice)) {
					Log.e("paitDevice", (leDevice.getName() + "  " + leDevice.getAddress()));
					return 10;
				}
			}
			Log.e("paitDevice", paitDevice.getName() + "un parit--=");
		}
		return 0;

	}

	/**
	 * 获得设备数目
	 */
	public int getCount() {
		return mLeDevices.size();
	}

	public void clear() {
		mLeDevices.clear();
	}

}
