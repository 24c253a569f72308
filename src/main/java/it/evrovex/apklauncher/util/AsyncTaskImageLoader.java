package it.evrovex.apklauncher.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Shows the placeholder at once, then the drawable that getImageDrawable builds off the main
 * thread. A recycled ImageView that another loader has taken since keeps that loader's image.
 */
public abstract class AsyncTaskImageLoader extends AsyncTask<Object, Void, Drawable> {

	private ImageView imageView;

	public AsyncTaskImageLoader(Context context, ImageView imageView, int placeholder) {
		this.imageView = imageView;
		imageView.setImageResource(placeholder);
		imageView.setTag(this);
	}

	public abstract Drawable getImageDrawable(Object... params);

	@Override
	protected Drawable doInBackground(Object... params) {
		return getImageDrawable(params);
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (drawable != null && imageView.getTag() == this) {
			imageView.setImageDrawable(drawable);
		}
	}
}
