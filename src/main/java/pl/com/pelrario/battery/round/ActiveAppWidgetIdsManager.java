/*
 * Keeps the widget ids seen so far in a static array shared by the whole process. It also stores
 * them in the widget's private preferences, as the text that Arrays.toString produces, and
 * arrayFromString parses that text back. registerIds reads the stored text only while the array is
 * null, so clearing the array makes the next call reload it.
 */
package pl.com.pelrario.battery.round;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

class ActiveAppWidgetIdsManager {

	static int[] activeAppWidgetIds;
	

	static void clearActiveAppWidgetIds() {
		activeAppWidgetIds = null;
	}
	
	
	/**
	 * Returns true when the cache was null at the start of the call or when an id was appended.
	 * For example, stored "[4, 7]" with ids {7, 9} gives [4, 7, 9] and true, and the new text is
	 * written back. With a null context nothing changes and the result is false.
	 */
	static boolean registerIds(Context context, int[] ids) {
		boolean newId = false;

		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					BatteryWidget.PREFS_NAME, Context.MODE_PRIVATE);

			if (activeAppWidgetIds == null) {
				String strIds = settings
						.getString(BatteryWidget.KEY_ACTIVE_IDS, null);
				activeAppWidgetIds = arrayFromString(strIds);
				newId = true;
			}

			if (activeAppWidgetIds == null) {
				int length = ids.length;
				activeAppWidgetIds = new int[length];
				System.arraycopy(ids, 0, activeAppWidgetIds, 0, length);
				newId = true;
			} else {
				for (int id : ids) {
					newId |= addIdIfNotPresent(id);
				}
			}

			if (newId) {
				SharedPreferences.Editor editor = settings.edit();
				String value = Arrays.toString(activeAppWidgetIds);

				editor.putString(BatteryWidget.KEY_ACTIVE_IDS, value);
				editor.commit();
			}
		}
		return newId;
	}

	/**
	 * Needs a non-null cache; the scan is linear and each added id copies the array into one a
	 * slot longer.
	 */
	private static boolean addIdIfNotPresent(int value) {
		for (int v : activeAppWidgetIds) {
			if (v == value) {
				return false;
			}
		}
		int oldLength = activeAppWidgetIds.length;
		int[] tab = new int[oldLength + 1];
		System.arraycopy(activeAppWidgetIds, 0, tab, 0, oldLength);
		tab[oldLength] = value;
		activeAppWidgetIds = tab;
		return true;
	}

	private static int[] arrayFromString(String value) {
		int[] tab = null;

		if (value == null) {
			tab = null;
		} else {
			value = value.replace("[", "");
			value = value.replace("]", "");
			// "[4, 7]" becomes "4, 7" once the brackets are stripped, then {"4", "7"}.
			String[] strs = value.split(", ");
			int length = strs.length;
			tab = new int[length];
			for (int i = 0; i < length; i++) {
				tab[i] = Integer.parseInt(strs[i]);
			}
		}

		return tab;
	}
	
}
