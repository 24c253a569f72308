/*
 * Rebuilds every placed favorites widget from the stored app list. onHandleIntent keeps the items
 * that are favorite and not deleted, picks a column layout per widget from the preferences, and
 * hands each RemoteViews to paintWidget, which fills it with one icon cell per app before it is
 * pushed to the AppWidgetManager. The "proVersion" preference decides both which column layouts
 * can be chosen and how many icons are drawn.
 */
package it.evrovex.apklauncher.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dorvatec.Logger;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RefreshWidgetService extends IntentService {

	public RefreshWidgetService() {
		super("RefreshWidgetService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		ComponentName thisWidget = new ComponentName(this, FavoriteWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

		List<AppItem> allApps = AppItem.listAll(AppItem.class);
		List<AppItem> favoriteApps = new ArrayList<AppItem>();

		// The filtered list is built once and shared by all widget instances; paintWidget sorts it
		// in place.
		for (AppItem appItem : allApps) {
			if (!appItem.isDeleted && appItem.favorite) {
				favoriteApps.add(appItem);
			}
		}

		for (int appWidgetId : appWidgetIds) {

			// The preferences are global, so every instance ends up with the same layout.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isProVersion = pref.getBoolean("proVersion", false);
			int widgetFavoriteView = R.layout.widget_favorite_6col;

			// Without the pro preference the layout stays at six columns; with it, the
			// "widgetNumCol" value is compared to the string resources and any unmatched value
			// also falls back to six.
			if (isProVersion) {

				String numCol = pref.getString("widgetNumCol", getString(R.string.widgetNumCol6));

				if (numCol.equals(getString(R.string.widgetNumCol3))) {
					widgetFavoriteView = R.layout.widget_favorite_3col;
				} else if (numCol.equals(getString(R.string.widgetNumCol5))) {
					widgetFavoriteView = R.layout.widget_favorite_5col;
				} else if (numCol.equals(getString(R.string.widgetNumCol7))) {
					widgetFavoriteView = R.layout.widget_favorite_7col;
				} else if (numCol.equals(getString(R.string.widgetNumCol8))) {
					widgetFavoriteView = R.layout.widget_favorite_8col;
				} else if (numCol.equals(getString(R.string.widgetNumCol9))) {
					widgetFavoriteView = R.layout.widget_favorite_9col;
				} else
					widgetFavoriteView = R.layout.widget_favorite_6col;

			}

			RemoteViews remoteViews = new RemoteViews(this.getPackageName(), widgetFavoriteView);

			paintWidget(this, remoteViews, favoriteApps, appWidgetId);

			// Instruct the widget manager to update the widget
			manager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	public void paintWidget(Context context, RemoteViews remoteViews, List<AppItem> apps, int appWidgetId) {

		Logger.debug("--- paintRemoveView ");

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isProVersion = pref.getBoolean("proVersion", false);

		// An empty favorites list hides the icon container and shows the no_favorite_app text in
		// its place.
		if (apps.size() == 0) {

			Logger.debug("No favorite apps found");

			remoteViews.setViewVisibility(R.id.widget_container, View.GONE);
			remoteViews.setViewVisibility(R.id.widget_empty, View.VISIBLE);
			remoteViews.setTextViewText(R.id.widget_empty, context.getString(R.string.no_favorite_app));
		} else {

			String title = getString(R.string.widget_favorite_title);

			if (!isProVersion) {
				title += " - Pro version for more icons";
			}

			remoteViews.setTextViewText(R.id.widget_title, title);
			remoteViews.setViewVisibility(R.id.widget_container, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget_empty, View.GONE);

			Collections.sort(apps, new AppItem.ByNameComparator());

			// Cells from the previous paint are cleared first, otherwise addView would append
			// after them.
			remoteViews.removeAllViews(R.id.widget_container);

			int counter = 0;
			// Upper bound on drawn icons: 60 with the pro preference, 10 without. counter rises
			// before the icon is read, so an app whose icon fails still uses a slot; with 12
			// favorites and one broken icon among the first ten, only nine icons appear.
			int maxCounter = 60;

			boolean proVersion = pref.getBoolean("proVersion", false);

			try {

				if (!proVersion) {
					maxCounter = 10;
				}

				for (AppItem app : apps) {

					if (++counter > maxCounter) {
						break;
					}

					Logger.debug(" - favoriteWidget: app: " + app.label);

					Bitmap bitmap;

					try {
						bitmap = BitmapFactory.decodeFile(AppModel.getCahedIconFile(context, app.packageName).getAbsolutePath());
					} catch (Exception ex) {
						Logger.debug("Exception getting bitmap/drawable " + ex.getMessage());
						continue;
					}

					int itemWizardGridLayout = R.layout.item_wizard_grid_36;

					// The preference defaults to the small value, which selects the 42 layout; the
					// 36 layout is used only for a value that matches none of the listed sizes.
					String widgetIconSize = pref.getString("widgetIconSize", getString(R.string.widgetIconSize_small));

					if (widgetIconSize.equals(getString(R.string.widgetIconSize_small))) {
						itemWizardGridLayout = R.layout.item_wizard_grid_42;
					} else if (widgetIconSize.equals(getString(R.string.widgetIconSize_large))) {
						itemWizardGridLayout = R.layout.item_wizard_grid_48;
					} else if (widgetIconSize.equals(getString(R.string.widgetIconSize_extraLarge))) {
						itemWizardGridLayout = R.layout.item_wizard_grid_64;
					} else if (widgetIconSize.equals(getString(R.string.widgetIconSize_extraSmall))) {
						itemWizardGridLayout = R.layout.item_wizard_grid_24;
					} else if (widgetIconSize.equals(getString(R.string.widgetIconSize_superSmall))) {
						itemWizardGridLayout = R.layout.item_wizard_grid_32;
					}

					RemoteViews itemView = new RemoteViews(context.getPackageName(), itemWizardGridLayout);

					itemView.setImageViewBitmap(R.id.item_icon, bitmap);

					Intent intent = LauncherWidgetService.getIntent(context, app.packageName);
					// Every cell shares request code 100; the per-package data uri set in
					// LauncherWidgetService.getIntent keeps the pending intents distinct, and
					// FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
					PendingIntent pi = PendingIntent.getService(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Launch the app when its icon is tapped
					itemView.setOnClickPendingIntent(R.id.item_icon, pi);

					remoteViews.addView(R.id.widget_container, itemView);
				}
			} catch (Throwable ex) {

				// Any throwable while building cells replaces the grid with the exception's
				// message in the empty view.
				remoteViews.setViewVisibility(R.id.widget_container, View.GONE);
				remoteViews.setViewVisibility(R.id.widget_empty, View.VISIBLE);
				remoteViews.setTextViewText(R.id.widget_empty, ex.getMessage());
			}
		}
	}

}
