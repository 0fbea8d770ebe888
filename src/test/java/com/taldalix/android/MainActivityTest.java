/*
 * Robolectric tests drive MainActivity through its IP lookups, mobile-data reconnects, Wi-Fi
 * warning, notification and settings. A local HttpServer plays the what's-my-IP service: answer
 * and status set its reply, and requests counts the calls it gets. Every test starts with a
 * launched activity whose first lookup has been handled, with mobile data on. network() fakes
 * connectivity changes, and lookups() waits for a stated number of further requests, then idles
 * the main looper so their results reach the screen.
 */
package com.taldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String IP = "198.51.100.1";
	private static final String NEW_IP = "198.51.100.2";
	private static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
	private static final int WIFI = ConnectivityManager.TYPE_WIFI;

	// The what's-my-IP service answers with these.
	private HttpServer server;
	/**
	 * These fields are volatile because the server thread reads answer and status while the test
	 * writes them; the trailing newline checks that the reply is trimmed.
	 */
	private volatile String answer = IP + "\n";
	private volatile int status = 200;
	/**
	 * requests is written by the server handler and read by the test thread; lookups is the
	 * expected total, kept only by the test.
	 */
	private volatile int requests;
	private int lookups;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private TelephonyManager telephony;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 selects a chunked body, so an answer of any length, even an empty one,
			// can be sent.
			exchange.sendResponseHeaders(status, 0);
			exchange.getResponseBody().write(answer.getBytes("UTF-8"));
			exchange.close();
			// The count goes up only after the response is closed, so every request counted has
			// had its full reply sent.
			requests++;
		});
		server.start();
		System.setProperty("ipServiceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		launch(null);
		telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Data starts on, so a change of IP shows up as isDataEnabled turning false.
		shadowOf(telephony).setDataEnabled(true);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void launch(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Every launch performs one lookup, and this waits for it and checks it.
		lookups(1);
	}

	// Waits for `more` further lookups and for the app to handle them.
	private void lookups(int more) throws InterruptedException {
		// The method polls up to five seconds for the server to reach the new total, then idles
		// the looper 20 × 10 ms so posted results are applied. The final assert fails on missing
		// and on extra lookups alike; for example, lookups(0) proves that none happened.
		lookups += more;
		for(int i = 0; i < 500 && requests < lookups; i++) {
			Thread.sleep(10);
		}
		for(int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(lookups, requests);
	}

	// The device: its active network (none when type is null) and the broadcast.
	private void network(Integer type, boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow takes the state, the type, subtype 0, available true, and isConnected from
		// connected.
		shadowOf(connectivity).setActiveNetworkInfo(type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
		// Sending the broadcast and idling delivers it before this method returns.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View button() {
		return activity.findViewById(R.id.changeIp);
	}

	/**
	 * Checks the idle state after a handled lookup: the given label and addresses, the button
	 * enabled with its normal text, and the spinner hidden.
	 */
	private void assertReady(int label, String current, String next) {
		assertEquals(activity.getString(label), text(R.id.current_ip_label));
		assertEquals(current, text(R.id.current_ip));
		assertEquals(next, text(R.id.new_ip));
		assertTrue(button().isEnabled());
		assertEquals(activity.getString(R.string.button_change_ip), text(R.id.changeIp));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void launchOnMobileDataShowsTheIP() throws Exception {
		assertReady(R.string.label_current_ip, IP, "");
		// A mobile connection while idle starts one more lookup, and the screen stays unchanged
		// because the answer is the same.
		network(MOBILE, true);
		lookups(1);
		assertReady(R.string.label_current_ip, IP, "");
	}

	@Test
	public void changeIPReconnectsMobileDataAndShowsTheNewIP() throws Exception {
		answer = NEW_IP;
		button().performClick();
		assertEquals(activity.getString(R.string.button_change_ip_loading), text(R.id.changeIp));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
		assertFalse(telephony.isDataEnabled());
		// Losing the connection makes the app turn data back on, and the button stays disabled
		// until the next lookup.
		network(MOBILE, false);
		assertTrue(telephony.isDataEnabled());
		assertFalse(button().isEnabled());
		network(MOBILE, true);
		lookups(1);
		// The first address moves under the old-IP label, and the new one shows beside it.
		assertReady(R.string.label_old_ip, IP, NEW_IP);
		// A second click starts from the new address: it becomes the current one, the new field
		// clears, and data goes off again.
		button().performClick();
		assertEquals(activity.getString(R.string.label_current_ip), text(R.id.current_ip_label));
		assertEquals(NEW_IP, text(R.id.current_ip));
		assertEquals("", text(R.id.new_ip));
		assertFalse(telephony.isDataEnabled());
	}

	// A status other than 200, an empty answer, no service, and a refused data switch.
	@Test
	public void failedLookupEnablesTheButtonAgain() throws Exception {
		status = 500;
		failedChange(1);
		status = 200;
		answer = "";
		failedChange(1);
		// Once the server has stopped the connection fails, so no request is counted, which is why
		// failedChange(0) is used.
		server.stop(0);
		failedChange(0);
		// Without a telephony service data cannot be switched, and the screen must be ready again
		// straight after the click, with no idling.
		shadowOf(activity.getApplication()).removeSystemService(Context.TELEPHONY_SERVICE);
		button().performClick();
		assertReady(R.string.label_current_ip, IP, "");
	}

	private void failedChange(int lookups) throws InterruptedException {
		button().performClick();
		// The reconnect triggers the lookup whose failure is checked.
		network(MOBILE, true);
		lookups(lookups);
		assertReady(R.string.label_current_ip, IP, "");
	}

	@Test
	public void wifiWarnsAndOpensWifiSettings() throws Exception {
		// On Wi-Fi the button turns off and a warning dialog opens.
		network(WIFI, true);
		assertFalse(button().isEnabled());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.wifi_popup_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.android.settings.wifi.WifiSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A repeated Wi-Fi broadcast keeps the same dialog showing, and losing the network closes
		// it.
		network(WIFI, true);
		assertTrue(dialog.isShowing());
		network(null, false);
		assertFalse(dialog.isShowing());
		network(WIFI, true);
		// Moving from Wi-Fi to mobile closes the dialog and starts a lookup.
		network(MOBILE, true);
		assertFalse(dialog.isShowing());
		lookups(1);
	}

	@Test
	public void leavingPostsTheIPNotificationAndItsTapChangesTheIP() throws Exception {
		// Pausing runs a lookup, after which notification 1 shows the address.
		controller.pause();
		lookups(1);
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("IP: " + IP, notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// When the tap intent is delivered to the running activity, the notification is removed
		// and the IP is changed, which turns data off.
		controller.newIntent(tap).resume();
		lookups(1);
		assertNull(shadowOf(notifications).getNotification(1));
		assertFalse(telephony.isDataEnabled());
		// Opened from the tap, a new screen changes the IP once it knows the first one.
		shadowOf(telephony).setDataEnabled(true);
		launch(tap);
		assertFalse(telephony.isDataEnabled());
	}

	@Test
	public void settingsTurnTheNotificationOff() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserSettingActivity.class.getName(), intent.getComponent().getClassName());
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, intent).setup().get();
		// The preference starts checked, so notifications are on by default.
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("prefShowNotification");
		assertTrue(box.isChecked());
		box.setChecked(false);
		// With the box cleared, pausing performs no lookup and posts nothing.
		controller.pause();
		lookups(0);
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
