/*
 * Caches a view's descendants by id in a sparse array so a row or layout can be read and changed
 * without searching the tree again. The constructor fills the cache once by walking the whole
 * tree; the setters and getAs lookups then read only that cache, so a view added to the tree later
 * is found only if it is passed to put. printDeepScan walks the tree again and logs ids and class
 * names.
 */
package it.evrovex.apklauncher.util;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * ViewHolder Utility class
 */
public class ViewHolder {

	private View containerView = null;
	private SparseArray<View> holder = new SparseArray<View>();
	int deep = 0;

	public ViewHolder(View v) {
		this.containerView = v;
		// For a group only its descendants are cached, not the group itself; a single view is
		// cached directly.
		if (v instanceof ViewGroup) {
			deepScan((ViewGroup) v);
		} else {
			this.put(v);
		}
	}

	/**
	 * Walks depth first, storing each child before its own children, so when two descendants share
	 * an id the one reached later replaces the earlier one in the array.
	 */
	private void deepScan(ViewGroup v) {
		if (v.getChildCount() != 0) {
			for (int i = 0; i < v.getChildCount(); i++) {
				View nextChild = v.getChildAt(i);
				this.put(nextChild);
				if (nextChild instanceof ViewGroup) {
					deepScan((ViewGroup) nextChild);
				}
			}
		}
	}

	/**
	 * deep is the nesting level that sets the number of dashes in the log prefix; it is reset
	 * before and after so each call starts again at one dash.
	 */
	public void printDeepScan(String logTag) {
		deep = 0;
		if (containerView instanceof ViewGroup) {
			deepScan((ViewGroup) containerView, logTag);
			deep = 0;
		} else {
			Log.d(logTag, " + View " + containerView.getId() + ", Type : " + containerView.getClass().getName());
		}
	}

	private void deepScan(ViewGroup v, String logTag) {
		deep++;
		String tab = " + ";
		for (int i = 0; i < deep; i++) {
			tab += "-";
		}
		if (v.getChildCount() != 0) {
			for (int i = 0; i < v.getChildCount(); i++) {
				View nextChild = v.getChildAt(i);
				this.put(nextChild);
				Log.d(logTag, tab + " View " + nextChild.getId() + ", Type : " + nextChild.getClass().getName());
				if (nextChild instanceof ViewGroup) {
					deepScan((ViewGroup) nextChild);
				}
			}
			deep--;
		}
	}

	public void put(View view) {
		this.put(view, view.getId());
	}

	public void put(View view, Integer id) {
		// Views without an id cannot be looked up, so they are skipped.
		if (id != View.NO_ID) {
			holder.put(id, view);
		}
	}

	public void clear() {
		this.holder.clear();
	}

	public View getContainerView() {
		return this.containerView;
	}

	public void setVisible(int id, int visibility) {
		View v = this.findViewById(id);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * false hides the view with GONE, so it also gives up its layout space; the int overload is
	 * the way to use INVISIBLE.
	 */
	public void setVisible(int id, boolean visibile) {
		View v = this.findViewById(id);
		if (v != null) {
			if (visibile) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	public void setText(int id, String text) {
		View v = this.findViewById(id);
		if (v != null && v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	public void setImageResource(int id, int imageResourceId) {
		View v = this.findViewById(id);
		if (v != null && v instanceof ImageView) {
			((ImageView) v).setImageResource(imageResourceId);
		}
	}

	public void setOnClickListener(int id, android.view.View.OnClickListener listener) {
		View v = this.findViewById(id);
		if (v != null) {
			v.setOnClickListener(listener);
		}

	}

	/**
	 * Sets the listener on the root view itself, unlike the id-based overload, which needs a
	 * cached descendant.
	 */
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		containerView.setOnClickListener(listener);
	}

	public void setOnLongClickListener(int id, android.view.View.OnLongClickListener listener) {
		View v = this.findViewById(id);
		if (v != null) {
			v.setOnLongClickListener(listener);
		}
	}

	public View getAsView() {
		return this.containerView;
	}

	/**
	 * Returns null when no view with that id was cached; a cached view of another type makes the
	 * cast throw ClassCastException.
	 */
	public TextView getAsTextView(int id) {
		return (TextView) holder.get(id);
	}

	public ImageView getAsImageView(int id) {
		return (ImageView) holder.get(id);
	}

	public EditText getAsEditText(int id) {
		return (EditText) holder.get(id);
	}

	public Button getAsButton(int id) {
		return (Button) holder.get(id);
	}

	public Spinner getAsSpinner(int id) {
		return (Spinner) holder.get(id);
	}

	public ListView getAsListView(int id) {
		return (ListView) holder.get(id);
	}

	public View findViewById(int id) {
		return holder.get(id);
	}

}
