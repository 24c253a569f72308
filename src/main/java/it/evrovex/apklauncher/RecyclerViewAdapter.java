/*
 * Binds a list of app records and folders to grid cells, each holding an icon and a label. App
 * icons come from AppModel's disk cache through Glide. Pressing an app swaps in the grayscale
 * cached icon, and release or cancel restores the color one. A tap launches the app or opens the
 * folder's activity. A long press shows a dialog whose choice goes to the context's
 * AppContextMenuListener.
 */
package it.evrovex.apklauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import it.evrovex.apklauncher.activity.AppContextMenuListener;
import it.evrovex.apklauncher.activity.FolderAppsActivity;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;

import java.io.File;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

	/**
	 * Holds the icon and label views found once in the item_app_grid layout, so binding does not
	 * look them up again.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView imgIcon;
		public TextView txtHeader;

		public ViewHolder(View v) {
			super(v);
			imgIcon = (ImageView) v.findViewById(R.id.item_icon);
			txtHeader = (TextView) v.findViewById(R.id.item_firstLine);
		}
	}


	private Context context = null;
	private PackageManager packageManager = null;
	private List<AppItem> mDataset;
	/**
	 * The constructor always overwrites this initializer with the dark-theme preference, which
	 * defaults to false.
	 */
	protected boolean useDarkTheme = true;
	/**
	 * When true, launching an app also finishes the context, which must then be an Activity.
	 */
	private boolean finishOnSelect = false;

	private AppContextMenuListener appContextMenuListener = null;

	public RecyclerViewAdapter(Context ctx, final List<AppItem> myDataset) {
		mDataset = myDataset;
		packageManager = ctx.getPackageManager();
		// Menu callbacks are wired only when the context implements the listener; otherwise app
		// cells get no long-press dialog.
		if (ctx instanceof AppContextMenuListener) {
			appContextMenuListener = (AppContextMenuListener) ctx;
		}
		context = ctx;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		useDarkTheme = prefs.getBoolean(Const.PREF_USE_DARK_THEME, false);

	}

	public void setFinishOnSelect(boolean finishOnSelect) {
		this.finishOnSelect = finishOnSelect;
	}

	/**
	 * Removes the first equal element from the list shared with the caller. It does not notify the
	 * RecyclerView, so callers must call a notify method themselves.
	 */
	public boolean removeItem(AppItem item) {
		boolean found = false;
		if (mDataset.contains(item)) {
			mDataset.remove(item);
			found = true;
		}
		return found;
	}

	@Override
	public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_grid, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		final AppItem item = mDataset.get(position);

		holder.txtHeader.setText(item.label);
		// Only sets white; with the light theme the layout's default text color stays.
		if (useDarkTheme) {
			holder.txtHeader.setTextColor(Color.WHITE);
		}

		if (item.isFolder) {
			holder.imgIcon.setImageResource(R.drawable.icon_folder);
			// a holder recycled from an app keeps its touch listener, which would load the app's icon
			holder.imgIcon.setOnTouchListener(null);
			holder.imgIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = FolderAppsActivity.makeIntent(context, item.label);
					context.startActivity(i);
				}
			});
		} else {
			try {
				File cacheItem = AppModel.getCahedIconFile(context, item.packageName);

				// Reads the color PNG written by AppModel's icon methods rather than asking the
				// package manager.
				Glide.with(context).load(cacheItem).into(holder.imgIcon);

				holder.imgIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Helper.launchAppplication(context, item);
						if (finishOnSelect) {
							((Activity) context).finish();
						}
					}
				});

			} catch (Exception ex) {
			}
		}

		// Long-press on an app shows the listener's menu with the icon from AppModel.getIcon,
		// which may also fill the disk cache on a miss.
		if (!item.isFolder && appContextMenuListener != null) {
			holder.imgIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					new MaterialDialog.Builder(context)
							.title(item.label)
							.items(appContextMenuListener.getContextMenuResourceId())
							.icon(AppModel.getIcon(context, item.packageName))
							.itemsCallback(new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
									// which is the zero-based index of the chosen menu entry.
									appContextMenuListener.onAppContextMenuSelected(which, item, holder.imgIcon);
								}
							})
							.show();

					return true;
				}
			});
		}

		// Folders use the fixed ctx_items_folder menu instead of the listener's resource.
		if (item.isFolder) {
			holder.imgIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					new MaterialDialog.Builder(context)
							.title(item.label)
							.items(R.array.ctx_items_folder)
							.itemsCallback(new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
									appContextMenuListener.onAppContextMenuSelected(which, item, holder.imgIcon);
								}
							})
							.show();

					return true;
			}});
		}

		if (! item.isFolder) {
			// Returning false leaves the event unconsumed, so the click and long-click listeners
			// still fire.
			holder.imgIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							/* change to gray */
							File cacheItem = AppModel.getGrayscaleIconFile(context, item.packageName);
							// If the grayscale file is missing, the icon stays in color while
							// pressed.
							if (cacheItem.exists()) {
								Glide.with(context).load(cacheItem).into(holder.imgIcon);
							}
						}
						break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							File cacheItem = AppModel.getCahedIconFile(context, item.packageName);
							Glide.with(context).load(cacheItem).into(holder.imgIcon);
							break;
					}
					return false;
				}
			});
		}
	}


	/**
	 * Saturation 0 makes the color matrix a grayscale filter. It is applied to the passed drawable
	 * itself, which is then returned.
	 */
	protected Drawable convertToGrayscale(Drawable d) {

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		d.setColorFilter(filter);

		return d;
	}


	@Override
	public int getItemCount() {
		return mDataset.size();
	}
}
