/*
 * Robolectric tests for WidgetConfigurationActivity, opened by the host with a new widget's id.
 * Clicking one of the three style images stores its index under "ID" plus the widget id in the
 * default shared preferences, returns RESULT_OK with that id and finishes the activity. Leaving
 * without a click yields RESULT_CANCELED.
 */
package pl.com.pelrario.battery.round;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private ActivityController<WidgetConfigurationActivity> open(int appWidgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// setup runs create, start and resume, so the style images are ready to be clicked.
		return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup();
	}

	@Test
	public void clickedStyleIsStoredForTheWidgetAndReturned() {
		// The array index is the stored style: 0 purple, 1 orange, 2 blue.
		int[] images = { R.id.imageViewPurple, R.id.imageViewOrange, R.id.imageViewBlue };
		for (int style = 0; style < images.length; style++) {
			// A new widget id for each style keeps every stored key separate.
			int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BatteryWidget.class,
					R.layout.widget);
			WidgetConfigurationActivity activity = open(id).get();
			activity.findViewById(images[style]).performClick();

			assertEquals(style, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID" + id, -1));
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals(id, shadowOf(activity).getResultIntent()
					.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void leavingWithoutAClickCancels() {
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BatteryWidget.class,
				R.layout.widget);
		// Closing through pause, stop and destroy with no click must leave the cancel result in
		// place.
		WidgetConfigurationActivity activity = open(id).pause().stop().destroy().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
