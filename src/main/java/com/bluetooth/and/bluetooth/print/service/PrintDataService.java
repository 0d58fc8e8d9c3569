/*
 * Opens an RFCOMM connection to a Bluetooth printer by address and writes text to it as GBK bytes.
 * The socket and stream are static, so every instance shares one connection: connect() sets both,
 * send() writes only while the stream is set, and the static disconnect() closes the socket and
 * clears both fields. Failures are reported with a Toast and a stack trace instead of being
 * thrown.
 */
package com.bluetooth.and.bluetooth.print.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 连接蓝牙打印机并发送打印数据。连接是静态的，打印界面关闭时由 disconnect() 释放。
 */
public class PrintDataService {
	// 串口服务（SPP）的UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothSocket bluetoothSocket = null;
	private static OutputStream outputStream = null;
	private Context context;
	private BluetoothDevice device;

	public PrintDataService(Context context, String address) {
		this.context = context;
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	/**
	 * 连接打印机
	 */
	public void connect() {
		try {
			bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			bluetoothSocket.connect();
			outputStream = bluetoothSocket.getOutputStream();
		} catch (IOException e) {
			// Clears both static fields so a later send() finds a null stream and shows the
			// not-connected toast.
			disconnect();
			Toast.makeText(context, "连接打印机失败！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * 发送打印数据，打印机读取GBK编码
	 */
	public void send(String data) {
		if (outputStream == null) {
			Toast.makeText(context, "打印机未连接！", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Flushed right after writing so each call's bytes leave before send() returns.
			outputStream.write(data.getBytes("GBK"));
			outputStream.flush();
		} catch (IOException e) {
			Toast.makeText(context, "打印失败！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * 断开连接
	 */
	public static void disconnect() {
		// 关闭socket的同时关闭其输出流
		try {
			if (bluetoothSocket != null) {
				bluetoothSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when close() threw, so the connection always counts as gone afterwards.
		outputStream = null;
		bluetoothSocket = null;
	}
}
