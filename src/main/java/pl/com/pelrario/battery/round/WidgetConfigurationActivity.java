/*
 * Lets the user pick a colour style when a widget is placed and stores the choice per widget id in
 * the default shared preferences. It then draws the widget once and returns the id as the result.
 * Only the purple choice changes the drawn views.
 */
package pl.com.pelrario.battery.round;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetConfigurationActivity extends Activity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configuration);
		
		findViewById(R.id.imageViewBlue).setOnClickListener(this);
		findViewById(R.id.imageViewPurple).setOnClickListener(this);
		findViewById(R.id.imageViewOrange).setOnClickListener(this);
		
		// Set before any choice, so leaving the screen without picking reports cancellation to the
		// host.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View view) {
		// A click on any other view keeps style 0.
		int widgetStyle = 0;
		switch(view.getId()){
			case R.id.imageViewPurple: widgetStyle = 0; break;
			case R.id.imageViewOrange: widgetStyle = 1; break;
			case R.id.imageViewBlue: widgetStyle = 2; break;
		}
		
		Intent intent = getIntent();
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		// For example, widget 12 with orange is stored as "ID12" = 1; this preferences file is
		// separate from PREFS_NAME.
		editor.putInt("ID"+appWidgetId, widgetStyle);
		editor.commit();
		Log.d("Battery Widget","ID"+appWidgetId+" "+widgetStyle);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget);

		switch(widgetStyle){
			case 0:
				remoteViews.setViewVisibility(R.id.battery_image_purple, View.VISIBLE);
				Log.d("","visibility set");
			break;
		}
		// Draws only this widget id, whereas UpdateService redraws all instances.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Returning the id with RESULT_OK lets the host keep the widget.
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	
}
