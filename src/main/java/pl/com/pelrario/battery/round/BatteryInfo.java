package pl.com.pelrario.battery.round;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

/**
 * Receives ACTION_BATTERY_CHANGED for the update service, stores level, status and scale where
 * buildUpdate reads them, and starts the service again so that it draws the widget.
 */
public class BatteryInfo extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(
				BatteryWidget.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(BatteryWidget.KEY_LEVEL,
				intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
		editor.putInt(BatteryWidget.KEY_CHARGING, intent.getIntExtra(
				BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
		editor.putInt(BatteryWidget.KEY_SCALE,
				intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
		editor.commit();

		context.startService(new Intent(context, BatteryWidget.UpdateService.class));
	}
}
