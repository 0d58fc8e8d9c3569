/*
 * Robolectric tests of TextPrintActivity: each opens it with the address extra, types text into
 * its field, clicks its print button and reads the bytes that reached the shadowed socket. The
 * passing case expects the text's GBK bytes and a socket closed after destroy. The failing case
 * makes connect() throw and expects the connection-failure toast, the not-connected toast and no
 * bytes written.
 */
package com.bluetooth.and.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TextPrintActivityTest {
	/**
	 * Must match the address extra so the activity connects to the device whose socket setUp
	 * created.
	 */
	private static final String ADDRESS = "00:11:22:33:44:01";
	private BluetoothSocket socket;

	@Before
	public void setUp() throws IOException {
		// Created before the activity opens so the assertions can read its connection state and
		// written bytes.
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private ActivityController<TextPrintActivity> open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextPrintActivity.class)
				.putExtra("address", ADDRESS);
		return Robolectric.buildActivity(TextPrintActivity.class, intent).setup();
	}

	/**
	 * The print button is taken as the second child of the layout's root view, so this depends on
	 * that order in the layout.
	 */
	private static void print(TextPrintActivity activity, String text) {
		((TextView) activity.findViewById(R.id.text)).setText(text);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
	}

	private byte[] printed() throws IOException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// available() counts every byte written so far; it is 0 when nothing was sent.
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return bytes;
	}

	@Test
	public void printSendsTextInGbkAndCloseDisconnects() throws IOException {
		ActivityController<TextPrintActivity> controller = open();
		assertTrue(socket.isConnected());
		String text = "小票打印测试\nTotal: 12.50";

		print(controller.get(), text);
		// The printer must receive GBK bytes, so "小票打印测试\nTotal: 12.50" is compared with its GBK
		// encoding.
		assertArrayEquals(text.getBytes("GBK"), printed());

		controller.destroy();
		// Destroying the activity must close the shared connection.
		assertFalse(socket.isConnected());
	}

	@Test
	public void unreachablePrinterShowsToastsAndSendsNothing() throws IOException {
		socket.close();
		// connect() now throws, so the activity must show the failure toast and leave no stream to
		// write to.
		shadowOf(socket).setConnectException(new IOException("unreachable"));
		ActivityController<TextPrintActivity> controller = open();
		assertEquals("连接打印机失败！", ShadowToast.getTextOfLatestToast());

		print(controller.get(), "测试");
		assertEquals("打印机未连接！", ShadowToast.getTextOfLatestToast());
		// Nothing reached the socket, since send() returned early without an output stream.
		assertEquals(0, printed().length);

		controller.destroy();
	}
}
