/*
 * Robolectric tests that drive MainActivity with a shadowed default adapter, simulated
 * ACTION_FOUND broadcasts and simulated clicks. They check the bonded and unbonded device lists,
 * the search button's label and discovery state, the outcome of pairing, and the intent that opens
 * TextPrintActivity. Each test calls open() before the helpers that use the cached activity and
 * views.
 */
package com.bluetooth.and.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private BluetoothAdapter adapter;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ListView bondList;
	private ListView unbondList;
	private Button search;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts enabled, so tests get no enable request unless they turn it off before
		// open().
		shadowOf(adapter).setEnabled(true);
	}

	private void open(Intent intent) {
		// setup() runs the activity through create, start and resume, so its views and broadcast
		// receiver exist before any broadcast is sent.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		bondList = (ListView) activity.findViewById(R.id.bondDevices);
		unbondList = (ListView) activity.findViewById(R.id.unbondDevices);
		search = (Button) activity.findViewById(R.id.searchDevices);
	}

	private BluetoothDevice found(String address, String name, int bondState) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Name and bond state are set before the broadcast, so the activity sees them when the
		// broadcast arrives.
		shadowOf(device).setBondState(bondState);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling the main looper delivers the broadcast before found() returns, so the lists are
		// already updated for the next assertion.
		ShadowLooper.idleMainLooper();
		return device;
	}

	private static List<Object> names(ListView list) {
		List<Object> names = new ArrayList<Object>();
		// Checks for a null adapter so a list that was never filled gives an empty list instead of
		// throwing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("deviceName"));
		}
		return names;
	}

	private Intent tap(ListView list, int position) {
		// Rows must be populated before performItemClick can reach a position; the result is null
		// when the click starts no activity.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void openAsksToEnableBluetoothAndCloseUnregistersReceiver() {
		shadowOf(adapter).setEnabled(false);
		open(new Intent());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// The enable request is started for result with request code 1.
		assertEquals(1, request.requestCode);
		// One receiver is registered at open and none remain after destroy.
		assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());

		controller.destroy();
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void searchButtonTogglesDiscoveryAndClearsOnlyBondedList() {
		open(new Intent());
		// With Bluetooth already enabled, no enable request is started.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		found("00:11:22:33:44:01", "打印机", BluetoothDevice.BOND_BONDED);
		found("00:11:22:33:44:02", "耳机", BluetoothDevice.BOND_NONE);

		search.performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals("停止刷新", search.getText().toString());
		// Starting a search empties the bonded list but keeps the unbonded device already listed.
		assertEquals(0, bondList.getAdapter().getCount());
		assertEquals(List.of("耳机"), names(unbondList));

		search.performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals("刷新", search.getText().toString());
	}

	@Test
	public void discoveryEndingOnItsOwnResetsSearchButton() {
		open(new Intent());
		search.performClick();
		// Discovery is cancelled before the finished broadcast arrives, as when it ends by itself.
		adapter.cancelDiscovery();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ShadowLooper.idleMainLooper();
		assertEquals("刷新", search.getText().toString());

		// A second click starts discovery again, so the button's state was reset, not only its
		// label.
		search.performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals("停止刷新", search.getText().toString());
	}

	@Test
	public void foundDevicesAreListedByBondStateOnce() {
		open(new Intent());
		found("00:11:22:33:44:01", "打印机", BluetoothDevice.BOND_BONDED);
		found("00:11:22:33:44:02", "耳机", BluetoothDevice.BOND_NONE);
		// Repeated broadcasts for the same addresses must not add duplicate rows.
		found("00:11:22:33:44:02", "耳机", BluetoothDevice.BOND_NONE);
		found("00:11:22:33:44:01", "打印机", BluetoothDevice.BOND_BONDED);

		assertEquals(List.of("打印机"), names(bondList));
		assertEquals(List.of("耳机"), names(unbondList));
	}

	@Test
	public void tappingUnbondedDevicePairsAndMovesIt() {
		open(new Intent());
		found("00:11:22:33:44:01", "打印机", BluetoothDevice.BOND_BONDED);
		found("00:11:22:33:44:02", "耳机", BluetoothDevice.BOND_NONE);
		BluetoothDevice printer = found("00:11:22:33:44:03", "小票机", BluetoothDevice.BOND_NONE);
		// createBond succeeds for this device; the assertions below expect it to read as bonded
		// afterwards.
		shadowOf(printer).setCreatedBond(true);

		// Position 1 is 小票机, since 耳机 was found first and sits at position 0.
		tap(unbondList, 1);
		assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());
		assertEquals(List.of("打印机", "小票机"), names(bondList));
		assertEquals(List.of("耳机"), names(unbondList));
		// The newly paired device is appended after 打印机, at position 1 of the bonded list.
		assertEquals(printer.getAddress(), tap(bondList, 1).getStringExtra("address"));
	}

	@Test
	public void failedPairingLeavesListsAsTheyWere() {
		open(new Intent());
		BluetoothDevice headset = found("00:11:22:33:44:02", "耳机", BluetoothDevice.BOND_NONE);
		// createBond throws a SecurityException, which must show the pairing-failure toast and
		// leave both lists unchanged.
		shadowOf(headset).setShouldThrowSecurityExceptions(true);

		tap(unbondList, 0);
		assertEquals("配对失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("耳机"), names(unbondList));
		assertEquals(List.of(), names(bondList));
	}

	@Test
	public void tappingBondedDeviceOpensPrintScreenWithExtras() {
		open(new Intent().putExtra("shop", "一号店"));
		// Discovery is started first so the test can check that tapping a device stops it.
		search.performClick();
		BluetoothDevice printer = found("00:11:22:33:44:01", "打印机", BluetoothDevice.BOND_BONDED);

		Intent print = tap(bondList, 0);
		assertEquals(TextPrintActivity.class.getName(), print.getComponent().getClassName());
		assertEquals(printer.getAddress(), print.getStringExtra("address"));
		// The shop extra given to MainActivity is passed on to the print screen.
		assertEquals("一号店", print.getStringExtra("shop"));
		assertFalse(adapter.isDiscovering());
	}
}
