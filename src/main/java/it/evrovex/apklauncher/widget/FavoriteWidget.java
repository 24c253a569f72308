/*
 * Reacts to widget update broadcasts by starting RefreshWidgetService, which redraws every
 * instance of this widget itself, so the ids passed in are not used here.
 */
package it.evrovex.apklauncher.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.dorvatec.Logger;

public class FavoriteWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Logger.debug("Receiving onUpdate event");

		Intent refreshService = new Intent(context, RefreshWidgetService.class);
		context.startService(refreshService);

	}

}
