/*
 * Robolectric tests for the battery widget's whole flow: a battery broadcast stored by
 * BatteryInfo, the update service building RemoteViews from those preferences, the provider
 * reacting to enable, delete and disable, and ActiveAppWidgetIdsManager keeping the set of widget
 * ids. A shadow of AppWidgetManager routes provider-wide updates to each widget so the drawn views
 * can be inspected. setUp gives each test the app's preferences file and an empty id cache.
 * Helpers build battery intents, write them through BatteryInfo, and read back which drawable the
 * purple image was made from.
 */
package pl.com.pelrario.battery.round;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BatteryWidgetTest.ShadowProviderUpdate.class)
public class BatteryWidgetTest {

	/** The host's part that Robolectric leaves out: an update by provider reaches its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowProviderUpdate extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Routes an update addressed to the provider to every id created for it, so
			// host.getViewFor(id) returns what the service pushed.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences(BatteryWidget.PREFS_NAME, Context.MODE_PRIVATE);
		// The id cache is static and would otherwise carry ids from one test into the next.
		ActiveAppWidgetIdsManager.clearActiveAppWidgetIds();
	}

	private static Intent battery(int level, int scale, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	@Test
	public void placedWidgetShowsBatteryAndOpensInfoBoard() {
		// Sticky, so the battery state is still delivered when the service registers its receiver
		// later on.
		context.sendStickyBroadcast(battery(80, 100, BatteryManager.BATTERY_STATUS_CHARGING));
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
		// Creating the widget runs the provider, which starts UpdateService; that start is read
		// back next and run by hand.
		int id = host.createWidget(BatteryWidget.class, R.layout.widget);

		Intent firstStart = shadowOf(context).getNextStartedService();
		ServiceController<BatteryWidget.UpdateService> service = Robolectric
				.buildService(BatteryWidget.UpdateService.class, firstStart).create().startCommand(0, 1);
		// After the first start the preferences already hold the sticky values, so the service's
		// receiver has run BatteryInfo, which queued a second start.
		assertEquals(80, prefs.getInt(BatteryWidget.KEY_LEVEL, -1));
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, prefs.getInt(BatteryWidget.KEY_CHARGING, -1));
		Intent fromBatteryInfo = shadowOf(context).getNextStartedService();
		// The second start, issued by BatteryInfo, is the one that draws: 80 of 100 gives "80%"
		// and the p80 image.
		service.withIntent(fromBatteryInfo).startCommand(0, 2);

		View widget = host.getViewFor(id);
		assertEquals("80%", ((TextView) widget.findViewById(R.id.battery_lvl)).getText().toString());
		assertEquals(R.drawable.p80, imageOf(widget));
		// A click on the widget's root view opens InfoBoardActivity.
		widget.findViewById(R.id.widget).performClick();
		assertEquals(InfoBoardActivity.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enableDeleteAndDisableClearStateAndStopService() {
		BatteryWidget widget = new BatteryWidget();
		ActiveAppWidgetIdsManager.registerIds(context, new int[] { 4 });
		prefs.edit().putInt(BatteryWidget.KEY_LEVEL, 50).commit();

		// Enabling starts from a clean state: stored ids, the stored level and the static cache
		// are all dropped.
		widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertFalse(prefs.contains(BatteryWidget.KEY_ACTIVE_IDS));
		assertFalse(prefs.contains(BatteryWidget.KEY_LEVEL));
		assertNull(ActiveAppWidgetIdsManager.activeAppWidgetIds);

		// Deleting the registered id 4 stops the update service.
		widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
		assertStopped();

		ActiveAppWidgetIdsManager.registerIds(context, new int[] { 4 });
		prefs.edit().putInt(BatteryWidget.KEY_PREV_LEVEL, 50).commit();
		// Disabling stops the service again and empties the preferences file, including
		// KEY_PREV_LEVEL written just before.
		widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertStopped();
		assertTrue(prefs.getAll().isEmpty());
	}

	private void assertStopped() {
		// Each call takes the next recorded stop, so each assertStopped checks a separate stop.
		assertEquals(BatteryWidget.UpdateService.class.getName(),
				shadowOf(context).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void registerIdsMergesAndPersistsAcrossClearedCache() {
		// A null context is refused. True means at least one new id was added: 7 alone is already
		// known, 9 is new, and the saved string keeps insertion order.
		assertFalse(ActiveAppWidgetIdsManager.registerIds(null, new int[] { 1 }));
		assertTrue(ActiveAppWidgetIdsManager.registerIds(context, new int[] { 4, 7 }));
		assertFalse(ActiveAppWidgetIdsManager.registerIds(context, new int[] { 7 }));
		assertTrue(ActiveAppWidgetIdsManager.registerIds(context, new int[] { 9 }));
		assertEquals("[4, 7, 9]", prefs.getString(BatteryWidget.KEY_ACTIVE_IDS, null));

		ActiveAppWidgetIdsManager.clearActiveAppWidgetIds();
		// With the cache cleared, registering reloads 4, 7, 9 from preferences, skips the known 7
		// and appends 2.
		assertTrue(ActiveAppWidgetIdsManager.registerIds(context, new int[] { 7, 2 }));
		assertArrayEquals(new int[] { 4, 7, 9, 2 }, ActiveAppWidgetIdsManager.activeAppWidgetIds);
	}

	@Test
	public void unchangedLevelAndStatusIsSkippedUnlessWidgetAdded() {
		BatteryWidget.UpdateService service = Robolectric.setupService(BatteryWidget.UpdateService.class);
		store(60, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// buildUpdate returns null when level and status match the last drawn values, unless
		// widgetAdded is true; a change of status alone is enough to redraw.
		assertNotNull(service.buildUpdate(service, false));
		assertNull(service.buildUpdate(service, false));
		assertNotNull(service.buildUpdate(service, true));
		store(60, 100, BatteryManager.BATTERY_STATUS_CHARGING);
		assertNotNull(service.buildUpdate(service, false));
	}

	@Test
	public void textAndImageFollowLevelAndScale() {
		BatteryWidget.UpdateService service = Robolectric.setupService(BatteryWidget.UpdateService.class);
		// Level becomes a percent of scale: 45 of 50 gives 90%. 100 is shown without the percent
		// sign, a single digit gets a leading space, 0 still maps to p10, and a scale of 0 leaves
		// 57 shown as 57% with p60.
		int[][] cases = { { 100, 100, R.drawable.p100 }, { 0, 100, R.drawable.p10 },
				{ 45, 50, R.drawable.p90 }, { 57, 0, R.drawable.p60 } };
		String[] texts = { "100", " 0%", "90%", "57%" };
		for (int i = 0; i < cases.length; i++) {
			store(cases[i][0], cases[i][1], BatteryManager.BATTERY_STATUS_DISCHARGING);
			// apply inflates the RemoteViews into real views so their text and image can be read.
			View drawn = service.buildUpdate(service, true).apply(context, new FrameLayout(context));
			assertEquals(texts[i], ((TextView) drawn.findViewById(R.id.battery_lvl)).getText().toString());
			assertEquals(cases[i][2], imageOf(drawn));
		}
	}

	@Test
	public void restartWithoutIntentStillListensToBattery() {
		BatteryWidget.UpdateService service = Robolectric.setupService(BatteryWidget.UpdateService.class);
		// A null intent, as on a restart by the system, must still leave the battery receiver
		// registered.
		service.onStartCommand(null, 0, 1);
		context.sendBroadcast(battery(30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Delivers the queued, non-sticky broadcast to the registered receiver.
		ShadowLooper.idleMainLooper();
		assertEquals(30, prefs.getInt(BatteryWidget.KEY_LEVEL, -1));
	}

	private void store(int level, int scale, int status) {
		// Goes through BatteryInfo so the values land under the same keys buildUpdate reads.
		new BatteryInfo().onReceive(context, battery(level, scale, status));
	}

	private static int imageOf(View widget) {
		ImageView image = (ImageView) widget.findViewById(R.id.battery_image_purple);
		// Compares resource ids, since the shadow remembers which drawable resource built the
		// image.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
