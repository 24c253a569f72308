/*
 * Lets the user browse folders in a material dialog and pick one. The dialog title is the current
 * folder's absolute path. Tapping an entry updates the title and items of the same dialog rather
 * than opening a new one. The Builder gathers the activity, the button labels, the start path and
 * an optional new-folder button, and its show() constructs the chooser and builds the dialog. The
 * item, choose and new-folder callbacks all read the same current-folder field, so each acts on
 * whatever folder is shown when it fires.
 */
package it.evrovex.apklauncher.util;

import android.app.Activity;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.evrovex.apklauncher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of the sub-folders of the current folder, with ".." to go up. The choose button hands
 * the current folder to the activity, which implements FolderCallback.
 */
public class MyFolderChooserDialog {

	public interface FolderCallback {
		void onFolderSelection(@NonNull File folder);
	}

	private final Builder builder;
	/**
	 * Changed only by openFolder, so the choose button returns exactly the folder whose path is
	 * the title at that moment.
	 */
	private File folder;
	/**
	 * Assigned at the end of show(); openFolder uses it, which works because no list or button
	 * callback can fire before the dialog exists.
	 */
	private MaterialDialog dialog;

	private MyFolderChooserDialog(Builder builder) {
		this.builder = builder;
		this.folder = new File(builder.initialPath);
	}

	/**
	 * The parent entry ".." comes first whenever getParentFile is non-null, so it is absent at the
	 * filesystem root. Only directory names follow, sorted case-insensitively: children "b", "A"
	 * and a file "c.txt" give "..", "A", "b". When listFiles returns null (the path is not a
	 * listable directory), only ".." is offered, so the user can still go back.
	 */
	private String[] listItems() {
		List<String> items = new ArrayList<String>();
		if (folder.getParentFile() != null) {
			items.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			List<String> names = new ArrayList<String>();
			for (File f : files) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			items.addAll(names);
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Works on the open dialog in place; a folder that cannot be listed simply shows ".." alone.
	 */
	private void openFolder(File newFolder) {
		folder = newFolder;
		dialog.setTitle(folder.getAbsolutePath());
		dialog.setItems(listItems());
	}

	private void show() {
		// autoDismiss(false) keeps the dialog open when an item is tapped, so the list can be
		// refreshed in place. For the same reason, the choose and cancel callbacks dismiss it
		// themselves.
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(builder.activity)
				.title(folder.getAbsolutePath())
				.items(listItems())
				.autoDismiss(false)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog materialDialog, View itemView, int which, CharSequence text) {
						// ".." is recognised by its text and leads to the parent; any other text
						// is treated as the name of a child folder of the current one.
						openFolder("..".equals(text.toString()) ? folder.getParentFile() : new File(folder, text.toString()));
					}
				})
				.positiveText(builder.chooseButton)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
						// Dismissed before the callback runs, so the activity receives the folder
						// with the chooser already closed.
						materialDialog.dismiss();
						((FolderCallback) builder.activity).onFolderSelection(folder);
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
						materialDialog.dismiss();
					}
				});
		// A label of 0 is the Builder's default and means there is no new-folder button.
		if (builder.newFolderButton != 0) {
			dialogBuilder.neutralText(builder.newFolderButton)
					.onNeutral(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
							// The name prompt opens as a second dialog; the chooser stays open
							// beneath it because autoDismiss is off.
							askNewFolder();
						}
					});
		}
		dialog = dialogBuilder.show();
	}

	/**
	 * The false argument to input() disallows an empty answer. The trimmed name is created inside
	 * the current folder, and the chooser moves into it only when mkdir returns true. If mkdir
	 * fails, for example because the name already exists, the chooser stays where it was and no
	 * message is shown.
	 */
	private void askNewFolder() {
		new MaterialDialog.Builder(builder.activity)
				.title(builder.newFolderButton)
				.input(builder.newFolderHint, null, false, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(@NonNull MaterialDialog materialDialog, CharSequence input) {
						File newFolder = new File(folder, input.toString().trim());
						if (newFolder.mkdir()) {
							openFolder(newFolder);
						}
					}
				})
				.show();
	}

	public static class Builder {
		private final Activity activity;
		private int chooseButton = R.string.md_choose_label;
		/**
		 * Evaluated when the Builder is created, so without initialPath() the chooser starts at
		 * the external storage root.
		 */
		private String initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		private int newFolderButton = 0;
		private String newFolderHint;

		/**
		 * @param activity implements FolderCallback, which gets the chosen folder
		 */
		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder chooseButton(int chooseButton) {
			this.chooseButton = chooseButton;
			return this;
		}

		public Builder initialPath(String initialPath) {
			this.initialPath = initialPath;
			return this;
		}

		public Builder newFolderButton(int label, String hint) {
			this.newFolderButton = label;
			this.newFolderHint = hint;
			return this;
		}

		public MyFolderChooserDialog show() {
			MyFolderChooserDialog chooser = new MyFolderChooserDialog(this);
			chooser.show();
			return chooser;
		}
	}
}
