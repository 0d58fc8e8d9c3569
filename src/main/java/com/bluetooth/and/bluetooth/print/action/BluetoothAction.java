package com.bluetooth.and.bluetooth.print.action;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bluetooth.and.bluetooth.R;
import com.bluetooth.and.bluetooth.print.service.BluetoothService;

/**
 * Routes the search button's clicks to BluetoothService. Creating one registers a broadcast
 * receiver, so unregister() must be called once at teardown.
 */
public class BluetoothAction implements View.OnClickListener {
	private BluetoothService bluetoothService;
	private Context context;
	private ListView bondDevices;
	private ListView unbondDevices;
	private Button searchDevices;

	/**
	 *
	 * @param context
	 *            Context
	 * @param bondDevices
	 *            已绑定
	 * @param unbondDevices
	 *            未绑定
	 * @param searchDevices
	 */
	public BluetoothAction(Context context, ListView bondDevices,
						   ListView unbondDevices, Button searchDevices, Bundle bundle) {
		this.context = context;
		this.bondDevices = bondDevices;
		this.unbondDevices = unbondDevices;
		this.searchDevices = searchDevices;
		bluetoothService = new BluetoothService(this.context, this.bondDevices,
				this.unbondDevices, bundle);
	}

	public void unregister() {
		bluetoothService.unregister();
	}

	private void searchDevices(Button button) {
		bluetoothService.searchDevices(button);
	}

	@Override
	public void onClick(View v) {
		// Only the search button is handled; clicks from any other view are ignored.
		if (v.getId() == R.id.searchDevices) {
			searchDevices(searchDevices);
		}
	}

}
