package it.evrovex.apklauncher.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base adapter that keeps items and section headers in one list. A header takes a slot holding
 * dummyItemSectionMarker, which is never assigned here, so getItem returns null at header
 * positions. Subclasses fill item rows through populateView.
 */
public abstract class ListViewAdapter<T> extends ArrayAdapter<T> {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	/**
	 * getCount, getItem and isEmpty read this list, not ArrayAdapter's own storage, so only items
	 * added through the methods below are shown.
	 */
	private ArrayList<T> mData = new ArrayList<T>();
	private LayoutInflater mInflater;
	private T dummyItemSectionMarker;
	private boolean mAutoNotifyDataSetChanged = false;
	private Map<Integer, String> sectionPositionMap = new HashMap<Integer, String>();
	private int sectionLayoutResourceId = 0;
	private int layoutId;

	public ListViewAdapter(Context context, int layout) {
		super(context, layout);
		this.layoutId = layout;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Indicates whether to automatically update this adapter when a data set
	 * change is notified when adding/removing items
	 */
	public boolean isAutoNotifyDataSetChanged() {
		return mAutoNotifyDataSetChanged;
	}

	/**
	 * Set the NotifyDataSetChange mode for this adapter
	 * 
	 * @param value
	 *            true to automatically update, false to have update manually
	 *            (callNotifyDataSetChangedmethod after Mutating data sets)
	 */
	public void setAutoNotifyDataSetChanged(boolean value) {
		mAutoNotifyDataSetChanged = value;
	}

	@Override
	public void clear() {
		super.clear();
		mData.clear();
		sectionPositionMap.clear();
	}

	public void setHeaderLayout(int sectionLayoutResourceId) {
		this.sectionLayoutResourceId = sectionLayoutResourceId;
	}

	public Iterator<T> iterate() {
		return mData.iterator();
	}

	/**
	 * Add an item to this adapter
	 * 
	 * @param item
	 *            Item to add
	 */
	public synchronized void addItem(final T item) {
		mData.add(item);
		if (isAutoNotifyDataSetChanged())
			notifyDataSetChanged();
	}

	/**
	 * Remove an item to this Adapter
	 * 
	 * @param item
	 *            Item to remove
	 */

	public synchronized void removeItem(final T item) {
		int index = mData.indexOf(item);
		if (mData.remove(item)) {
			// the headers after the removed item move up by one
			Map<Integer, String> shifted = new HashMap<Integer, String>();
			for (Map.Entry<Integer, String> section : sectionPositionMap.entrySet()) {
				shifted.put(section.getKey() > index ? section.getKey() - 1 : section.getKey(), section.getValue());
			}
			sectionPositionMap = shifted;
		}
		if (isAutoNotifyDataSetChanged())
			notifyDataSetChanged();
	}

	/**
	 * Add a list of items to this adapter
	 * 
	 * @param items
	 *            Items to add
	 */
	public synchronized void addItems(final List<T> items) {
		mData.addAll(items);
		if (isAutoNotifyDataSetChanged())
			notifyDataSetChanged();
	}

	/**
	 * Add a separator item to this adapter
	 * 
	 * @param item
	 *            Separator item to add
	 */
	public void addHeader(final String item) {
		mData.add(dummyItemSectionMarker);
		// The key is the index of the marker just appended. For example, after three items the
		// header sits at position 3.
		sectionPositionMap.put(mData.size() - 1, item);
		if (isAutoNotifyDataSetChanged())
			notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// A position is a header only if addHeader recorded it.
		return sectionPositionMap.keySet().contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two TYPE_ constants so the list only hands back a recycled view of the
		// same type.
		return 2;
	}

	/**
	 * Method to overwrite in order to implement this adapter and pass to him
	 * the job to 'fill' an already created listView object
	 * 
	 * @param position
	 * @param viewHolder
	 * @param item
	 */
	public abstract void populateView(final int position, final ViewHolder viewHolder, final T item);

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void populateHeaderView(ViewHolder holder, String sectioName) {
		// A custom header layout needs a TextView with id android.R.id.text1, otherwise the name
		// is not shown.
		TextView tv = holder.getAsTextView(android.R.id.text1);
		if (tv != null)
			tv.setText(sectioName);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		int rowType = getItemViewType(position);
		ViewHolder holder = null;
		T item = getItem(position);

		switch (rowType) {

		case TYPE_ITEM:
			if (rowView == null) {
				rowView = mInflater.inflate(layoutId, null);
			}
			// The tag caches the ViewHolder, so the view tree is scanned once per inflated row,
			// not on every bind.
			holder = (ViewHolder) rowView.getTag();
			if (holder == null) {
				holder = new ViewHolder(rowView);
				rowView.setTag(holder);
			}
			populateView(position, holder, item);
			break;

		case TYPE_SEPARATOR:

			String sectionName = sectionPositionMap.get(position);

			// Header views are built fresh on every call and are not recycled. A value of 0 means
			// no header layout was set, so a plain TextView is used.
			if (sectionLayoutResourceId > 0) {
				rowView = mInflater.inflate(sectionLayoutResourceId, null);
				holder = new ViewHolder(rowView);
				populateHeaderView(holder, sectionName);
			} else {
				TextView tv = new TextView(this.getContext());
				rowView = tv;
				tv.setText(sectionName);
			}

			break;

		default:
			break;
		}

		return rowView;
	}

	@Override
	public boolean isEmpty() {
		return mData.isEmpty();
	}

}
