/*
 * Runs one feedback submission per intent on the IntentService worker thread and reports the
 * outcome through a short toast.
 */
package it.evrovex.apklauncher.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorvatec.DorvaTec;
import com.dorvatec.Logger;
import com.dorvatec.util.SimpleCallbackListener;

import it.evrovex.apklauncher.R;

/**
 * Sends the user's feedback through DorvaTec. getIntent puts the text under the "message"
 * extra.
 */
public class SendFeedbackService extends IntentService {
	
	public SendFeedbackService() {
		super("SendFeedbackService");
	}

	public static Intent getIntent(Context context, String message) {
		Intent intent = new Intent(context, SendFeedbackService.class);
		intent.putExtra("message", message);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String message = intent.getStringExtra("message");
		// No email is collected, so the feedback goes out with a null address.
		String email = null;
		final SimpleCallbackListener listener = new SimpleCallbackListener() {
			@Override
			public void onError(int errorCode, String errorMessage, Exception errorException) {
				// An error with a null or empty message is neither logged nor shown to the user.
				if (errorMessage != null && !errorMessage.equals("")) {
					Logger.error("Error sending feedback :" + errorMessage);
					Toast.makeText(SendFeedbackService.this, R.string.onFeedbackError, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onSuccess(int responseCode, Object dataResponse) {
				Toast.makeText(SendFeedbackService.this, R.string.onFeedbackSuccess, Toast.LENGTH_SHORT).show();
			}
		};
		DorvaTec.sendUserFeedback(this, email, message, listener);
	}
	
}
