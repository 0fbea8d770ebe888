/*
 * Shows the device's public IP address and changes it by switching mobile data off and on.
 * Connectivity broadcasts, received only while the screen is resumed, drive
 * checkCurrentConnectivityStatus. It shows a dialog on Wi-Fi, asks IPUtils for the address on a
 * worker thread when connected, and turns mobile data back on otherwise. A change is therefore a
 * cycle: changeIP disables data, the next broadcast re-enables it, and a later connected broadcast
 * delivers the new address to onChangedIP. While paused, a notification shows the address, and
 * tapping it reopens the screen with a request to change at once.
 */
package com.taldalix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.taldalix.android.utils.IPUtils;

public class MainActivity extends ActionBarActivity {
	/**
	 * When true on the launching or a newly delivered intent, this extra queues one IP change; the
	 * notification built in onPause sets it.
	 */
	public static final String CHANGE_IP_EXTRA = "changeIp";
	
	private TextView currentIP;
	private TextView newIP;
	private TextView currentIPLabel; 
	private Button changeIp;
	private View loading;
	private AlertDialog wifiDialog;
	private AdView adView;
	
	private NotificationManager notificationManager;
	private SharedPreferences preferences;
	
	/**
	 * Set from CHANGE_IP_EXTRA and consumed in onChangedIP, so a requested change starts only
	 * after the current address has been reported.
	 */
	private boolean pendingChangeIP;
	
	/**
	 * Re-runs the status check on each connectivity or Wi-Fi state broadcast. It is registered in
	 * onResume and unregistered in onPause, and those calls must stay paired because unregistering
	 * a receiver that is not registered throws.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			checkCurrentConnectivityStatus();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean(CHANGE_IP_EXTRA, false)) {
			pendingChangeIP = true;
		}
		setContentView(R.layout.activity_main);
		currentIP = (TextView) findViewById(R.id.current_ip); 
		currentIPLabel = (TextView) findViewById(R.id.current_ip_label);
		newIP = (TextView) findViewById(R.id.new_ip);
		loading = findViewById(R.id.loading);
		changeIp = (Button) findViewById(R.id.changeIp);
		// Stays disabled until onChangedIP or onChangedIPFailed enables it, so no change can start
		// before an address result arrives.
		changeIp.setEnabled(false);
		changeIp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeIP();
			}
		});
		
		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	private void changeIP() {
		try {
			// A new address left by the previous change is promoted to current and the label
			// reset, so only one old/new pair is shown at a time.
			if(newIP.getText().toString().length() > 0) {
				currentIPLabel.setText(getString(R.string.label_current_ip));
				currentIP.setText(newIP.getText());
				newIP.setText("");
			}
			changeIp.setEnabled(false);
			changeIp.setText(getString(R.string.button_change_ip_loading));
			loading.setVisibility(View.VISIBLE);
			// Only turns mobile data off; the broadcast that follows lets
			// checkCurrentConnectivityStatus turn it back on and then look up the new address.
			IPUtils.setMobileDataEnabled(getApplicationContext(), false);
		} catch (Exception e) {
			e.printStackTrace();
			onChangedIPFailed();
		}
	}
	
	private void onChangedIP(String ip) {
		if(!currentIP.getText().toString().equals(ip)) {
			if(currentIP.getText().toString().length() != 0 && !currentIP.getText().toString().equals(getString(R.string.label_loading))) {
				currentIPLabel.setText(getString(R.string.label_old_ip));
				newIP.setText(ip);
			} else {
				currentIP.setText(ip);
			}
			changeIp.setText(getString(R.string.button_change_ip));
			loading.setVisibility(View.INVISIBLE);
			changeIp.setEnabled(true);
		}
		// Cleared before calling changeIP so the queued request runs once, not again on every
		// later result.
		if(pendingChangeIP) {
			pendingChangeIP = false;
			changeIP();
		}
	}
	
	private void onChangedIPFailed() {
		changeIp.setEnabled(true);
		changeIp.setText(getString(R.string.button_change_ip));
		loading.setVisibility(View.INVISIBLE);
	}
	
	private void checkCurrentConnectivityStatus() {
		// A status of 1 is handled as Wi-Fi, 2 as a usable connection, and any other value as no
		// connection.
		int statusCode = IPUtils.getConnectivityStatus(this);
		boolean connected = statusCode == 2;
		boolean connectedWifi = statusCode == 1;
		if(connectedWifi) {
			changeIp.setEnabled(false);
			// Built once and reused on later Wi-Fi reports.
			if(wifiDialog == null) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(getString(R.string.wifi_popup_title));
				alertDialogBuilder
					.setMessage(getString(R.string.wifi_popup_message))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.button_wifi_settings),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							openWifiSettings();
						}
					});
				wifiDialog = alertDialogBuilder.create();
			}
			
			wifiDialog.show();
		} else if(connected)  {
			if(wifiDialog != null && wifiDialog.isShowing()) {
				wifiDialog.dismiss();
			}
			// The lookup runs off the main thread, and both callbacks post back through
			// runOnUiThread because they update views.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					IPUtils.getIpAddress(new IPUtils.GetIPAddressCallback() {
						
						@Override
						public void onGetIPSuccess(final String ip) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onChangedIP(ip);
								}
							});
						}
						
						@Override
						public void onGetIPFailed() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onChangedIPFailed();
								}
							});
						}
					});
				}
			});
			thread.start();
		} else {
			if(wifiDialog != null && wifiDialog.isShowing()) {
				wifiDialog.dismiss();
			}
			try {
				// Second half of a change cycle: after changeIP disables data, this branch turns
				// it back on.
				IPUtils.setMobileDataEnabled(this, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			changeIp.setEnabled(false);
		}
	}

	private void openWifiSettings() {
		Intent intent = new Intent(Intent.ACTION_MAIN,null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Opens the Settings app's Wi-Fi screen by explicit component; FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task.
        ComponentName cn = new ComponentName("com.android.settings","com.android.settings.wifi.WifiSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(receiver, filter);
		if(adView != null) {
			adView.resume();
		}
		checkCurrentConnectivityStatus();
		// Removes the address notification that onPause posts under the same id 1.
		notificationManager.cancel(1);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only sets the flag; it takes effect when the next address result reaches onChangedIP.
		if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean(CHANGE_IP_EXTRA, false)) {
			pendingChangeIP = true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean isChangingConfigurations() {
		// Before Honeycomb this always returns true, which makes onPause skip the notification on
		// those versions.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.isChangingConfigurations() : true;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		if(adView != null) {
			adView.pause();
		}
		// Posts only when the preference is on (default true) and the activity is leaving the
		// foreground without finishing or being recreated for a configuration change.
		if(preferences.getBoolean("prefShowNotification", true) && !isFinishing() && !isChangingConfigurations()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					IPUtils.getIpAddress(new IPUtils.GetIPAddressCallback() {
						@Override
						public void onGetIPSuccess(final String ip) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentTitle("IP: " + ip)
										.setContentText("Tap to change IP")
										.setTicker("IP: " + ip)
										.setAutoCancel(true);
									Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
									resultIntent.putExtra(CHANGE_IP_EXTRA, true);
									// FLAG_UPDATE_CURRENT with request code 0 reuses a single
									// PendingIntent and replaces its extras, so a tap always
									// carries CHANGE_IP_EXTRA set to true.
									PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									builder.setContentIntent(resultPendingIntent);
									notificationManager.notify(1, builder.build());
								}
							});
						}

						@Override
						public void onGetIPFailed() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onChangedIPFailed();
								}
							});
						}
					});
				}
			});
			thread.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adView != null) {
			adView.destroy();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(this,UserSettingActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
