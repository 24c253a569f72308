package com.dorvatec;

import android.util.Log;

import java.util.LinkedList;

/**
 * Log del SDK y de la aplicacion. Escribe bajo su tag los mensajes
 * de nivel igual o superior al establecido y guarda los ultimos
 * para enviarlos con los incidentes (LOGS).
 */
public class Logger {

	public enum LoggerLevel {
		TRACE, DEBUG, INFO, WARN, ERROR
	}

	/**
	 * Numero de mensajes que se guardan para los incidentes
	 */
	static final int MAX_LATEST_MESSAGES = 100;

	private static String mTagName = DorvaTecConst.LOG_TAG;
	private static LoggerLevel mLevel = LoggerLevel.INFO;
	private static final LinkedList<String> mLatestMessages = new LinkedList<String>();

	public static void setLevel(LoggerLevel level) {
		mLevel = level;
	}

	public static void setTagName(String tagName) {
		mTagName = tagName;
	}

	public static void trace(String message, Object... args) {
		log(LoggerLevel.TRACE, message, args);
	}

	public static void debug(String message, Object... args) {
		log(LoggerLevel.DEBUG, message, args);
	}

	public static void info(String message, Object... args) {
		log(LoggerLevel.INFO, message, args);
	}

	public static void warn(String message, Object... args) {
		log(LoggerLevel.WARN, message, args);
	}

	public static void error(String message, Object... args) {
		log(LoggerLevel.ERROR, message, args);
	}

	/**
	 * @return los ultimos mensajes escritos, uno por linea y el mas antiguo primero
	 */
	public static String getLatestMessages() {
		StringBuilder sb = new StringBuilder();
		synchronized (mLatestMessages) {
			for (String line : mLatestMessages) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	private static void log(LoggerLevel level, String message, Object... args) {
		if (level.ordinal() < mLevel.ordinal()) {
			return;
		}
		// solo se formatea si hay argumentos: un mensaje sin ellos puede llevar '%'
		String text = (args != null && args.length > 0) ? String.format(message, args) : message;

		switch (level) {
			case TRACE:
				Log.v(mTagName, text);
				break;
			case DEBUG:
				Log.d(mTagName, text);
				break;
			case INFO:
				Log.i(mTagName, text);
				break;
			case WARN:
				Log.w(mTagName, text);
				break;
			default:
				Log.e(mTagName, text);
				break;
		}

		synchronized (mLatestMessages) {
			mLatestMessages.add(level + " " + text);
			if (mLatestMessages.size() > MAX_LATEST_MESSAGES) {
				mLatestMessages.removeFirst();
			}
		}
	}
}
