/*
 * Discovers nearby Bluetooth devices and shows paired and unpaired ones in two list views. Tapping
 * an unpaired device pairs it, and tapping a paired one opens the text print screen. The
 * constructor registers a receiver for discovery broadcasts, so unregister must be called once at
 * teardown. searchDevices starts or stops discovery, and each ACTION_FOUND broadcast goes through
 * addBondDevices or addUnbondDevices. Those append to a device list and its parallel display list,
 * then create or refresh that list's SimpleAdapter.
 */
package com.bluetooth.and.bluetooth.print.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bluetooth.and.bluetooth.R;
import com.bluetooth.and.bluetooth.TextPrintActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * bondDevices[i] is shown by bondDevicesData[i] and unbondDevices[i] by unbondDevicesData[i].
 * List click positions index both lists at once, so every add, remove or clear must keep each pair
 * in step.
 */
public class BluetoothService {
	/**
	 * Shared by every start and cancel of discovery in this class.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	private ArrayList<BluetoothDevice> bondDevices = new ArrayList<BluetoothDevice>();
	private ArrayList<BluetoothDevice> unbondDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Created on the first listed paired device; later calls only notify it. It reads
	 * bondDevicesData directly, so that list must be changed in place and never reassigned.
	 */
	private SimpleAdapter simpleAdapter = null;
	private SimpleAdapter simpleAdapter2 = null;
	private ArrayList<HashMap<String, Object>> bondDevicesData = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> unbondDevicesData = new ArrayList<HashMap<String, Object>>();
	private Context context;
	private ListView bondDevicesListView;
	private ListView unbondDevicesListView;
	/**
	 * The last paired device tapped, set by the bonded list's click listener.
	 */
	private BluetoothDevice device;
	private Bundle bundle;
	/**
	 * Stays null until the first search; the receiver uses it to reset the label.
	 */
	private Button searchButton;

	public BluetoothService(Context context, ListView bondDevicesListView,
							ListView unbondDevicesListView, Bundle bundle) {
		this.context = context;
		this.bondDevicesListView = bondDevicesListView;
		this.unbondDevicesListView = unbondDevicesListView;
		// The receiver field is initialised before the constructor body runs, so it is non-null
		// when registered here.
		initIntentFilter();
		this.bundle = bundle;
	}

	/**
	 * 添加绑定设备到listView
	 */
	private void addBondDevicesToListView() {
		// The "deviceName" key must match the key written in addBondDevices and addUnbondDevices.
		String[] from = { "deviceName" };
		int[] to = { R.id.device_name };
		if (simpleAdapter == null) {
			simpleAdapter = new SimpleAdapter(context, bondDevicesData,
					R.layout.bonddevice_item, from, to);
			bondDevicesListView.setAdapter(simpleAdapter);
		} else {
			simpleAdapter.notifyDataSetChanged();
		}
		// Replaced on every call. The position indexes bondDevices directly and depends on
		// bondDevicesData having the same order.
		bondDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				device =  bondDevices.get(position);
				BluetoothService.this.initListener(device);
				Intent intent = new Intent(context,TextPrintActivity.class);
				intent.putExtra("address", device.getAddress());
				// Forwards the extras that MainActivity received, when there were any.
				if(bundle != null){
					intent.putExtras(bundle);
				}
				context.startActivity(intent);
				// Discovery is stopped once the print screen has been opened.
				bluetoothAdapter.cancelDiscovery();
			}
		});
	}


	/**
	 * 监听执行打印操作
	 */
	private void initListener(BluetoothDevice device) {
		new PrintDataService(context, device.getAddress());
	}

	/**
	 * 取消广播
	 */
	public void unregister() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * 添加未绑定设备到listView
	 */
	private void addUnbondDevicesToListView() {
		String[] from = { "deviceName" };
		int[] to = { R.id.undevice_name };
		if (simpleAdapter2 == null) {
			simpleAdapter2 = new SimpleAdapter(context, unbondDevicesData,
					R.layout.unbonddevice_item, from, to);
			unbondDevicesListView.setAdapter(simpleAdapter2);
		} else {
			simpleAdapter2.notifyDataSetChanged();
		}
		unbondDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				try {
					Method createBondMethod = BluetoothDevice.class
							.getMethod("createBond");
					// createBond is reached through reflection. Any exception from the lookup or
					// the invoke skips the list moves below and shows the pairing-failed toast.
					createBondMethod.invoke(unbondDevices.get(position));
					// Add before removing, because remove(position) shifts later entries and position
					// would then point at the wrong element.
					bondDevices.add(unbondDevices.get(position));
					unbondDevices.remove(position);
					// 列表显示的数据与设备列表保持一致
					bondDevicesData.add(unbondDevicesData.get(position));
					unbondDevicesData.remove(position);
					// Refreshes both list views so the moved row appears under the paired list.
					addBondDevicesToListView();
					addUnbondDevicesToListView();
				} catch (Exception e) {
					Toast.makeText(context, "配对失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// Runs whether pairing succeeded or failed.
				bluetoothAdapter.cancelDiscovery();
			}
		});
	}

	// 注册广播
	private void initIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(receiver, intentFilter);
	}

	@SuppressWarnings("deprecation")
	// 搜索蓝牙设备
	public void searchDevices(Button button) {
		// The button toggles between stopping and starting discovery, and its label shows the next
		// action; the receiver resets it when discovery ends on its own.
		searchButton = button;
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
			button.setText("刷新");
		} else {
			// Only the paired lists are cleared for a new search. Unpaired entries stay from
			// earlier searches, and contains() in addUnbondDevices keeps them from repeating.
			bondDevices.clear();
			bondDevicesData.clear();
			if (simpleAdapter != null) {
				simpleAdapter.notifyDataSetChanged();
			}
			bluetoothAdapter.startDiscovery();
			button.setText("停止刷新");
		}
	}

	/**
	 * 添加未绑定设备
	 */
	public void addUnbondDevices(BluetoothDevice device) {
		System.out.println("未绑定设备名称：" + device.getName());
		// A device reported again during this or a later search is skipped, so it is added only
		// once.
		if (!unbondDevices.contains(device)) {
			unbondDevices.add(device);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("deviceName", device.getName());
			unbondDevicesData.add(map);
			// After the add the size is at least 1, so the list view is refreshed for every new
			// device.
			if (unbondDevices.size() > 0) {
				addUnbondDevicesToListView();
			}

		}
	}

	/**
	 * 添加得到已绑定的设备
	 */
	public void addBondDevices(BluetoothDevice device) {
		System.out.println("已绑定设备名称：" + device.getName());
		if (!bondDevices.contains(device)) {
			bondDevices.add(device);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("deviceName", device.getName());
			bondDevicesData.add(map);
			if (bondDevices.size() > 0) {
				addBondDevicesToListView();
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ACTION_FOUND lists the device and ACTION_DISCOVERY_FINISHED resets the search button;
			// the started and state actions in the filter reach here but are ignored.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// 已绑定状态
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					addBondDevices(device);
				} else {
					addUnbondDevices(device);
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
					&& searchButton != null) {
				// Discovery ending on its own restores the label that means "start a search".
				searchButton.setText("刷新");
			}
		}
	};


}
