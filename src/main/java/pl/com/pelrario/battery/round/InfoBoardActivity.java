/*
 * Shows the battery level and temperature, with icons for whether Wi-Fi, GPS and Bluetooth are on.
 * Its buttons either open a system settings screen or toggle Wi-Fi, and each action closes the
 * activity afterwards. The battery receiver is registered in onCreate and unregistered in
 * onDestroy, so those two calls must stay paired.
 */
package pl.com.pelrario.battery.round;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class InfoBoardActivity extends Activity implements View.OnClickListener {
	
	private TextView tvLevel;
	private TextView tvHealth;
	private TextView tvTemperature;
	private Button btnBattery;
	private Button btnDisplay;
	private ImageButton buttonBT;
	private ImageButton buttonGPS;
	private ImageButton buttonWifi;

	/**
	 * Written by the receiver on each battery broadcast.
	 */
	int level;
	int temperature;
	int health;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		tvLevel = (TextView) findViewById(R.id.textViewLevelVal);
		tvHealth = (TextView) findViewById(R.id.textViewHealthVal);
		tvTemperature = (TextView) findViewById(R.id.textViewTemperatureVal);
		
		btnBattery = (Button) findViewById(R.id.buttonBattery);
		btnDisplay = (Button) findViewById(R.id.buttonDisplay);
		buttonBT  = (ImageButton) findViewById(R.id.imageButtonBT); 
		buttonGPS =  (ImageButton) findViewById(R.id.imageButtonGPS);
		buttonWifi=  (ImageButton) findViewById(R.id.imageButtonWifi);
		
		btnBattery.setOnClickListener(this);
		btnDisplay.setOnClickListener(this);
		buttonBT.setOnClickListener(this);
		buttonGPS.setOnClickListener(this);
		buttonWifi.setOnClickListener(this);

		
		// Battery-change broadcasts are sticky, so the receiver fires at once with the latest
		// state and the text views fill without waiting for the next change.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The icons show the state read once at creation and do not refresh while the screen stays
		// open.
		buttonWifi.setImageResource(wifiManager.isWifiEnabled()?R.drawable.wifi_green:R.drawable.wifi_red);
		
		LocationManager  locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		buttonGPS.setImageResource(gpsOn?R.drawable.gps_green:R.drawable.gps_red);
		
		int bluetooth;
		try {
			// Throws SettingNotFoundException when the setting is absent, and the Bluetooth icon
			// is then left as the layout defines it.
			bluetooth = Settings.Secure.getInt(getContentResolver(), Settings.Secure.BLUETOOTH_ON);
			buttonBT.setImageResource(bluetooth==0?R.drawable.bt_red:R.drawable.bt_green);		
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view){
		// The ids are distinct, so at most one branch runs per click.
		if(view.getId() == R.id.buttonBattery){
			onBatteryButtonClicked();
		}
		
		if(view.getId() == R.id.buttonDisplay){
			onDisplayButtonClicked();
		}
		
		if(view.getId() == R.id.imageButtonWifi){
			onWifiButtonClicked();
		}
		
		if(view.getId() == R.id.imageButtonBT){
			onBTButtonClicked();
		}
		if(view.getId() == R.id.imageButtonGPS){
			onGPSButtonClicked();
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int scale = intent.getIntExtra("scale", 100);
			// A scale of 0 or below falls back to 100; for example, level 45 on scale 50 gives 90.
			level = intent.getIntExtra("level", 0) * 100 / (scale > 0 ? scale : 100);
	    	temperature = intent.getIntExtra("temperature", 0);
	    	health = intent.getIntExtra("health", 0);
	    	tvLevel.setText(String.valueOf(level) + "%");
	    	// Shows a fixed text; the health code is kept only in the field.
	    	tvHealth.setText("OK");
	    	// The platform reports temperature in tenths of a degree Celsius, so 287 shows as "28
	    	// C".
	    	tvTemperature.setText(String.valueOf(temperature / 10) + " C");
		}
	};
	
	/**
	 * Bluetooth is handled by opening the general wireless settings screen.
	 */
	private void onBTButtonClicked() {
		Intent settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		settingsIntent.addCategory("android.intent.category.DEFAULT");
		// NEW_TASK lets the settings screen outlive this activity, which finish() closes right
		// after.
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingsIntent);
		finish();
	}
		
	private void onGPSButtonClicked() {
		Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
		settingsIntent.addCategory("android.intent.category.DEFAULT");
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingsIntent);
		finish();
		
	}

	private void onWifiButtonClicked() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean onOff = wifiManager.isWifiEnabled();
		// onOff holds the state before the toggle, so the toast names the new state.
		wifiManager.setWifiEnabled(!onOff);
		if (onOff){
			Toast.makeText(this, R.string.toast_wifi_disabled, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.toast_wifi_enabled, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
	
	private void onDisplayButtonClicked() {		
		Intent settingsIntent = new Intent("com.android.settings.DISPLAY_SETTINGS");
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		settingsIntent.addCategory("android.intent.category.DEFAULT");
		startActivity(settingsIntent);
		finish();
	}
	
	private void onBatteryButtonClicked() {
		// Opens the battery usage summary screen
		Intent settingsIntent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
		// Unlike the other settings intents, this one gets no NEW_TASK flag and no category.
		startActivity(settingsIntent);
		finish();
	}

}
