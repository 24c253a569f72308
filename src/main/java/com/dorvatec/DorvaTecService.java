/*
 * Sends the stored incidents to the server on the IntentService worker thread. Each file in the
 * SDK folder whose name ends in ".incident" is posted with the mandatory parameters. A file is
 * deleted, and the returned application state saved, only when the reply is not null and does not
 * start with "ERROR". Any other file stays on disk for a later run. Nothing is sent while the SDK
 * is uninitialized or the device is offline.
 */
package com.dorvatec;

import android.app.IntentService;
import android.content.Intent;

import com.dorvatec.util.DiskHelper;
import com.dorvatec.util.NetworkHelper;

import java.io.File;
import java.util.Map;

/**
 * Envia al servidor los incidentes guardados (`*.incident`) y borra
 * los que el servidor acepta. Los demas se quedan para el siguiente inicio.
 */
public class DorvaTecService extends IntentService implements DorvaTecConst {

	public DorvaTecService() {
		super("DorvaTecService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!DorvaTec.isInitialized() || !NetworkHelper.isNetworkConnected(this)) {
			Logger.trace("DorvaTecService: incidents not sent");
			return;
		}

		// listFiles returns null when the folder is missing or unreadable, so the check below ends
		// the run instead of throwing.
		File[] incidentFiles = DorvaTec.getDorvaTecFolder(false).listFiles();
		if (incidentFiles == null) {
			return;
		}
		for (File incidentFile : incidentFiles) {
			if (!incidentFile.getName().endsWith(".incident")) {
				continue;
			}
			try {
				// A fresh map is built for each file, so one incident's text never goes out with
				// the next one.
				Map<String, String> params = DorvaTecHelper.getMandatoryParams();
				params.put("incident", DiskHelper.readTextFile(incidentFile));

				String result = NetworkHelper.postURL(DorvaTecHelper.getDorvaTecRemoteUrl(this) + DORVATEC_REMOTE_LINK, params);
				if (result == null || result.startsWith("ERROR")) {
					Logger.warn("Incident %s not accepted: %s", incidentFile.getName(), result);
				} else {
					incidentFile.delete();
					DorvaTecHelper.saveApplicationStateInfo(this, result);
					Logger.trace("Incident %s sent", incidentFile.getName());
				}
			} catch (Exception e) {
				Logger.warn("Incident %s not sent: %s", incidentFile.getName(), e.getMessage());
			}
		}
	}
}
