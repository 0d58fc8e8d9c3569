/*
 * Shows a screen listing paired and unpaired Bluetooth devices with a search button, and first
 * asks the user to switch Bluetooth on if it is off. It hands the two lists, the button and its
 * launching intent's extras to a BluetoothAction, which registers a broadcast receiver and handles
 * the button's clicks. onDestroy unregisters that receiver, so print() must have run in onCreate.
 */
package com.bluetooth.and.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ListView;

import com.bluetooth.and.bluetooth.print.action.BluetoothAction;

public class MainActivity extends AppCompatActivity {
	private BluetoothAction bluetoothAction;
	private ListView bondDevices;
	private ListView unbondDevices;
	private Button searchDevices;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_ticket);
		// May be null; it is passed through and forwarded to the print screen opened when a paired
		// device is tapped.
		bundle = this.getIntent().getExtras();
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (!blueadapter.isEnabled()) {
			// 打开蓝牙的请求
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// 开启动作
			startActivityForResult(enableBtIntent, 1);
		}
		bondDevices = (ListView) findViewById(R.id.bondDevices);
		unbondDevices = (ListView) findViewById(R.id.unbondDevices);
		searchDevices = (Button) findViewById(R.id.searchDevices);
		// Must follow the findViewById calls, because print() passes those views on.
		print();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bluetoothAction.unregister();
	}

	/**
	 * print
	 */
	private void print() {
		bluetoothAction = new BluetoothAction(this, bondDevices, unbondDevices, searchDevices, bundle);
		searchDevices.setOnClickListener(bluetoothAction);
	}

}
