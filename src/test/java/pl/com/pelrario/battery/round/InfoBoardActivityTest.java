/*
 * Robolectric tests for InfoBoardActivity: it shows battery level, health and temperature from
 * ACTION_BATTERY_CHANGED and colours the Wi-Fi, GPS and Bluetooth icons green or red by the
 * radios' states. Each button is checked to open its system settings screen and finish the
 * activity, and the Wi-Fi icon to toggle Wi-Fi with a toast. radios sets all three states before a
 * board is set up, so the icons are checked against known states.
 */
package pl.com.pelrario.battery.round;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoBoardActivityTest {

	private Application context;
	private WifiManager wifi;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private void radios(boolean wifiOn, boolean gpsOn, int bluetoothOn) {
		wifi.setWifiEnabled(wifiOn);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		// Bluetooth state comes from the secure setting, 1 for on and 0 for off.
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.BLUETOOTH_ON, bluetoothOn);
	}

	private static int icon(InfoBoardActivity board, int id) {
		return shadowOf(((ImageButton) board.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(InfoBoardActivity board, int id) {
		return ((TextView) board.findViewById(id)).getText().toString();
	}

	@Test
	public void showsBatteryAndRadioStates() {
		radios(true, false, 1);
		InfoBoardActivity board = Robolectric.setupActivity(InfoBoardActivity.class);
		// Level 40 of scale 50 gives 80%; health 2 is BatteryManager's good value, shown as OK;
		// temperature in tenths of a degree, 312, is shown as 31 C.
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 40).putExtra("scale", 50).putExtra("temperature", 312).putExtra("health", 2));
		ShadowLooper.idleMainLooper();
		assertEquals("80%", text(board, R.id.textViewLevelVal));
		assertEquals("OK", text(board, R.id.textViewHealthVal));
		assertEquals("31 C", text(board, R.id.textViewTemperatureVal));
		assertEquals(R.drawable.wifi_green, icon(board, R.id.imageButtonWifi));
		assertEquals(R.drawable.gps_red, icon(board, R.id.imageButtonGPS));
		assertEquals(R.drawable.bt_green, icon(board, R.id.imageButtonBT));

		radios(false, true, 0);
		// A new board is set up after changing the radios, so its icons are checked as set when it
		// is created: red Wi-Fi and Bluetooth, green GPS.
		board = Robolectric.setupActivity(InfoBoardActivity.class);
		assertEquals(R.drawable.wifi_red, icon(board, R.id.imageButtonWifi));
		assertEquals(R.drawable.gps_green, icon(board, R.id.imageButtonGPS));
		assertEquals(R.drawable.bt_red, icon(board, R.id.imageButtonBT));
	}

	@Test
	public void buttonsOpenSystemScreensAndClose() {
		int[] buttons = { R.id.buttonBattery, R.id.buttonDisplay, R.id.imageButtonBT, R.id.imageButtonGPS };
		String[] actions = { "android.intent.action.POWER_USAGE_SUMMARY", "com.android.settings.DISPLAY_SETTINGS",
				Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS };
		for (int i = 0; i < buttons.length; i++) {
			// Each button closes the board, so a fresh one is set up per click; the Bluetooth icon
			// opens wireless settings, not a Bluetooth screen.
			InfoBoardActivity board = Robolectric.setupActivity(InfoBoardActivity.class);
			board.findViewById(buttons[i]).performClick();
			assertEquals(actions[i], shadowOf(board).getNextStartedActivity().getAction());
			assertTrue(board.isFinishing());
		}
	}

	@Test
	public void wifiIconTogglesWifiWithToastAndCloses() {
		// Wi-Fi starts on, so the first click turns it off and the second, on a new board, turns
		// it back on; the toast names the new state.
		radios(true, false, 0);
		String[] toasts = { "Wi-Fi turned off", "Wi-Fi turned on" };
		for (String toast : toasts) {
			boolean wasOn = wifi.isWifiEnabled();
			InfoBoardActivity board = Robolectric.setupActivity(InfoBoardActivity.class);
			board.findViewById(R.id.imageButtonWifi).performClick();
			assertEquals(!wasOn, wifi.isWifiEnabled());
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertTrue(board.isFinishing());
		}
	}
}
