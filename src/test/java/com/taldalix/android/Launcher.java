/*
 * Drives the app end to end and asserts nothing: it starts the stub server, waits for the first
 * lookup to settle, then reports what the screen shows.
 */
package com.taldalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import whatsmyip.WhatsMyIpServer;

// The start, hosted by Robolectric: `mvn test -Dtest=Launcher`. The lookup goes to the stubs/
// what's-my-IP server, and the screen is printed.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		HttpServer server = WhatsMyIpServer.start(0);
		// Port 0 lets the system choose a free port, and the URL is set before the activity is
		// built so that its first lookup reaches this server.
		System.setProperty("ipServiceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button button = (Button) activity.findViewById(R.id.changeIp);
		// Waits at most about five seconds (500 × 10 ms) for the button to turn on, idling the
		// main looper each time so results posted to it run.
		for(int i = 0; i < 500 && !button.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for(int id : new int[] {R.id.current_ip_label, R.id.current_ip, R.id.new_ip, R.id.changeIp}) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		// A timed-out wait is not an error: the screen is still printed and is marked disabled.
		System.out.println(button.isEnabled() ? "(enabled)" : "(disabled)");
		server.stop(0);
	}
}
