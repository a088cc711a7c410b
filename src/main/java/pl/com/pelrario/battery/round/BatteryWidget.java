/*
 * Passes widget lifecycle events to UpdateService. On its first start the service registers a
 * battery-change receiver. On later starts it redraws every instance of the widget from the level,
 * status and scale kept in the preferences file. onUpdate records the ids through
 * ActiveAppWidgetIdsManager and tells the service whether any were new; a new id forces a redraw
 * even when the battery state is unchanged. Enabling the first widget and disabling the last both
 * wipe the stored state, and deleting any widget stops the service.
 */
package pl.com.pelrario.battery.round;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class BatteryWidget extends AppWidgetProvider {

	static final String LOG_TAG = BatteryWidget.class.getSimpleName();

	/**
	 * Build.VERSION.SDK is a string, so it is parsed once when the class loads.
	 */
	static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

	public static String PREFS_NAME = "BATWIDG_PREFS";
	public static String KEY_LEVEL = "BATWIDG_LEVEL";
	public static String KEY_CHARGING = "BATWIDG_CHARGING";
	public static final String WIDGET_IDS = "WIDGET_IDS";

	static final String KEY_ACTIVE_IDS = "KEY_ACTIVE_IDS";
	static final String KEY_PREV_LEVEL = "KEY_PREV_LEVEL";
	static final String KEY_PREV_STATUS = "KEY_PREV_STATUS";
	static final String KEY_SCALE = "KEY_SCALE";

	/**
	 * Flag telling the update service that a new widget was added
	 */
	private static final String EXTRA_NEW_WIDGET = "EXTRA_NEW_WIDGET";

	/**
	 * Starts the first widget from empty state, so no old level or id list can suppress its first
	 * draw.
	 */
	@Override
	public void onEnabled(Context context) {
		clearSettings(context);
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Old platforms do not dispatch the deleted broadcast to onDeleted
		if (SDK_VERSION <= Build.VERSION_CODES.CUPCAKE
				&& AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Runs when the last widget is removed. It stops the service, whose onDestroy unregisters the
	 * receiver, then drops the stored state and the id cache.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		try {
			Intent serviceIntent = new Intent(context, UpdateService.class);
			context.stopService(serviceIntent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}
		clearSettings(context);
	}

	/**
	 * Stops the service on every deletion, even while other widgets remain; the next onUpdate
	 * starts it again.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		try {
			Intent serviceIntent = new Intent(context, UpdateService.class);
			context.stopService(serviceIntent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Also true on the first call after the id cache was cleared, so the service draws at
		// once.
		boolean isNewWidget = ActiveAppWidgetIdsManager.registerIds(context, appWidgetIds);

		Intent serviceIntent = new Intent(context, UpdateService.class);
		serviceIntent.putExtra(EXTRA_NEW_WIDGET, isNewWidget);
		serviceIntent.putExtra(WIDGET_IDS, appWidgetIds);
		context.startService(serviceIntent);
	}

	/**
	 * Clears the in-memory id cache together with the stored keys, so both start empty.
	 */
	private static void clearSettings(Context context) {
		ActiveAppWidgetIdsManager.clearActiveAppWidgetIds();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(KEY_PREV_LEVEL);
			editor.remove(KEY_PREV_STATUS);
			editor.remove(KEY_LEVEL);
			editor.remove(KEY_CHARGING);
			editor.remove(KEY_SCALE);
			editor.remove(KEY_ACTIVE_IDS);
			editor.commit();
		}
	}

	/**
	 * The service instance persists across starts, so mBI tells the first start apart from later
	 * ones.
	 */
	public static class UpdateService extends Service {

		BatteryInfo mBI = null;

		@Override
		public void onStart(Intent intent, int startId) {
			// The first start only subscribes to battery changes and keeps the widget ids from the
			// intent; drawing happens on later starts.
			if (mBI == null) {
				mBI = new BatteryInfo();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(mBI, intentFilter);
				// A restarted sticky service gets a null intent.
				widgetIds = intent == null ? null : intent.getExtras().getIntArray(WIDGET_IDS);
			} else {
				boolean isNewWidget = intent.getBooleanExtra(EXTRA_NEW_WIDGET,
						false);
				RemoteViews updateViews = buildUpdate(this, isNewWidget);
				if (updateViews != null) {
					try {
						ComponentName thisWidget = new ComponentName(this,
								BatteryWidget.class);

						if (thisWidget != null) {
							AppWidgetManager manager = AppWidgetManager
									.getInstance(this);
							if (manager != null && updateViews != null) {
								// Updating by component name gives every instance of this provider
								// the same views.
								manager.updateAppWidget(thisWidget,
										updateViews);
							}
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "", e);
					}
				}
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			try {
				if (mBI != null) {
					this.unregisterReceiver(mBI);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
		}

		/**
		 * Returns null when there is nothing to draw, and onStart then leaves the widgets as they
		 * are. Otherwise it returns views with the image, the text and the tap action, even if
		 * reading the settings threw.
		 */
		public RemoteViews buildUpdate(Context context, boolean isNewWidget) {
			RemoteViews
					updateViews = new RemoteViews(context.getPackageName(),
							R.layout.widget);
			
			try {
				SharedPreferences settings = getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
				if (settings == null) {
					return null;
				}

				// -1 means no draw has been recorded yet, so the first draw is never skipped.
				int prevLevel = settings.getInt(KEY_PREV_LEVEL, -1);
				int prevStatus = settings.getInt(KEY_PREV_STATUS, -1);
				int currentLevel = settings.getInt(KEY_LEVEL, 0);
				int currentStatus = settings.getInt(KEY_CHARGING, 0);

				// Skip the update when nothing changed since the last one
				if (!isNewWidget
				 && prevLevel > -1 && prevLevel == currentLevel
				 && prevStatus == currentStatus) {
					return null;
				}

				// The current values are saved before drawing so that the next call can compare
				// against them.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(KEY_PREV_LEVEL, currentLevel);
				editor.putInt(KEY_PREV_STATUS, currentStatus);
				editor.commit();

				int chosen=0;

				int level = settings.getInt(KEY_LEVEL, 0);
				boolean charging = (settings.getInt(KEY_CHARGING,
						BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);

				AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext()); 
				
				int scale = settings.getInt(KEY_SCALE, 100);
				if (scale <= 0) { //fix for divide by zero
					scale = 100;
				}				
				// For example, level 150 on scale 200 gives 75; integer division drops any
				// fraction.
				int levelPercent = level * 100 / scale;
				updateViews.setImageViewResource(R.id.battery_image_purple,
						getResourceByBatteryLevel(levelPercent, chosen));
				// A full battery shows "100" without the percent sign, other levels show e.g.
				// "75%", and a raw level of 0 shows " 0%".
				String text = levelPercent == 100 ? "100" : levelPercent + "%";
				
				updateViews.setTextViewText(R.id.battery_lvl, level == 0 ? " 0%" : "" + text);
				
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
			
			try {
				// Tapping the widget opens InfoBoardActivity.
				Intent infoBoardIntent = new Intent(context, InfoBoardActivity.class);
				PendingIntent pendingIntent = PendingIntent
						.getActivity(context, 0, infoBoardIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
				
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
			
			
			return updateViews;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Ten images, one per tenth of charge, from lowest to full.
		 */
		private final static int PURPLE[] = { R.drawable.p10, R.drawable.p20, R.drawable.p30, R.drawable.p40, R.drawable.p50, R.drawable.p60, R.drawable.p70, R.drawable.p80, R.drawable.p90, R.drawable.p100 };
		int[] widgetIds;
		
		private int getResourceByBatteryLevel(int levelPercent, int chosen) {
			int[] res = PURPLE;
			// Subtracting 5 before dividing rounds at the midpoint: 14 gives 0 (p10), 15 gives 1
			// (p20), 57 gives 5 (p60) and 100 gives 9 (p100). Java division truncates toward zero,
			// so 0 to 14 all give 0.
			int index = (levelPercent - 5) / 10;
			return index < 0 ? res[0] : res[index];
		}
		
	}
}
