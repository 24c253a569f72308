package com.dorvatec.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dorvatec.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class allow to execute in a separate thread a task and display an indeterminate progress dialog while the task
 * is running.
 * 
 * @param <T>
 */

public abstract class GenericAsyncTask<T> extends AsyncTask<Void, String, T> {

    private Context context;
    private ProgressDialog progressDialog = null;
    private Map<String, Object> taskParameters = null;
    private boolean isError = false;
    private String mErrorMessage;
    private Throwable mException;

    /**
     * Constructor of the class
     * 
     * @param context
     */
    public GenericAsyncTask(Context context) {
	this.context = context;
    }

    /**
     * Return the context
     * 
     * @return
     */
    protected Context getContext() {
	return context;
    }

    /**
     * Set a new context
     * 
     * @param context
     */
    public void setContext(Context context) {
	this.context = context;
    }

    @Override
    protected void onPreExecute() {
	// The context must be one that can show a dialog. setContext can change it before execute.
	progressDialog = new ProgressDialog(context);
	progressDialog.setIndeterminate(true);
	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progressDialog.setCancelable(true);
	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	    @Override
	    public void onCancel(DialogInterface dialog) {
		// cancel(false) does not interrupt execTaskInBackground. The task runs to its end, then
		// onCancelled(T) runs instead of onPostExecute.
		GenericAsyncTask.this.cancel(false);
	    }
	});
	progressDialog.show();
    }

    @Override
    protected T doInBackground(Void... params) {
	T res = null;
	try {
	    // A thrown exception is logged and saved: the result is null and isError is true.
	    res = execTaskInBackground();
	} catch (Exception e) {
	    Logger.error("Exception in GenericAsyncTask : " + ActivityHelper.printException(e, false));
	    setException(e);
	}
	return res;
    }

    /**
     * Task to be execute in background.
     * In the implementation of this method, the progress dialog message can be updated using
     * {@link #publishProgress(Object[])}.
     * 
     */
    protected abstract T execTaskInBackground();

    @Override
    protected void onCancelled() {
	super.onCancelled();
	if (progressDialog != null) {
	    progressDialog.cancel();
	}
    }

    @Override
    protected void onCancelled(T genericTaskResult) {
	// By default the superclass call runs onCancelled(), which hides the dialog before
	// onCancelledTask.
	super.onCancelled(genericTaskResult);
	onCancelledTask(genericTaskResult);
    }

    /**
     * The task to be execute when the async task is cancelled.<br/>
     * <b>Note</b>: the progress dialog will be automatically hidden
     */
    protected abstract void onCancelledTask(T genericTaskResult);

    @Override
    protected void onPostExecute(T result) {
	// The dialog created in onPreExecute is hidden before the subclass callback runs.
	progressDialog.cancel();
	onPostExecutionTask(result);
	super.onPostExecute(result);
    }

    /**
     * The task to be executed after finishing the {@link #execTaskInBackground()} method.<br/>
     * <b>Note</b>: the progress dialog will be automatically hidden
     * 
     * @param result
     *            the result of the {@link #execTaskInBackground()} method
     */
    protected abstract void onPostExecutionTask(T result);

    @Override
    protected void onProgressUpdate(String... values) {
	super.onProgressUpdate(values);
	// Only the first published string is shown as the dialog message.
	progressDialog.setMessage(values[0]);
    }

    /**
     * Set all parameters at once
     * 
     * @param parameters
     */
    public void setTaskParameters(Map<String, Object> parameters) {
	this.taskParameters = parameters;
    }

    /**
     * Add a single parameter to the map
     * 
     * @param key
     * @param value
     */
    public void setTaskParameter(String key, Object value) {
	if (taskParameters == null) {
	    taskParameters = new HashMap<String, Object>();
	}
	taskParameters.put(key, value);
    }

    /**
     * Get a parameter by key
     * 
     * @param key
     * @return
     */
    protected Object getTaskParameter(String key) {
	return taskParameters == null ? null : taskParameters.get(key);
    }

    /**
     * Save the exception as result of the task
     * 
     * @param e
     */
    public void setException(Throwable e) {
	mException = e;
	// e must not be null.
	this.mErrorMessage = e.getMessage();
	this.isError = true;
    }

    /**
     * Save the error message, setting the task as error
     * 
     * @param message
     */
    public void setErrorMessage(String message) {
	this.mErrorMessage = message;
	this.isError = true;
    }

    /**
     * Return if the current task is in error
     * 
     * @return
     */
    public boolean isError() {
	return this.isError;
    }

    /**
     * Return the message of the error, if any
     * 
     * @return
     */
    public String getErrorMessage() {
	return mErrorMessage;
    }

    /**
     * Retrieve the exception thrown by the current task
     * 
     * @return
     */
    public Throwable getException() {
	return mException;
    }
}
