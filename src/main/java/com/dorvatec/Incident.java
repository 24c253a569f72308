package com.dorvatec;

import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Un incidente: los datos que se envian al servidor, en el orden
 * en que se agregan.
 */
public class Incident implements DorvaTecConst {

	/**
	 * Listener global para los incidentes (ver `DorvaTec.setIncidentListener`)
	 */
	public interface IncidentListener {
		/**
		 * @return `true` si el incidente se debe guardar y enviar
		 */
		boolean incidentOccurred(Incident incident);
	}

	Map<String, String> incidentData = new LinkedHashMap<String, String>();

	private Throwable exception;

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void addIncidentData(String key, String value) {
		incidentData.put(key, value);
	}

	public String getIncidentData(String key) {
		return incidentData.get(key);
	}

	/**
	 * Datos propios de la aplicacion, con el prefijo ABT_CUSTOM_DATA
	 */
	public void addCustomData(String key, String value) {
		incidentData.put(ABT_CUSTOM_DATA + key, value);
	}

	/**
	 * Agrega todas las preferencias, una por linea como `clave=valor`
	 */
	public void addCustomData(String key, SharedPreferences preferences) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		addCustomData(key, sb.toString());
	}

	/**
	 * La linea donde se lanzo la excepcion, p.e. `com.app.Main.run(Main.java:42)`
	 */
	public static String getExceptionLine(Throwable e) {
		return e.getStackTrace()[0].toString();
	}

	public static String getStackTrace(Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		printWriter.close();
		return result.toString();
	}
}
