/*
 * Helpers for files on disk. saveTextFile writes UTF-8, and readTextFile decodes with
 * NetworkHelper.readText, which also uses UTF-8, so the two round-trip the same text. Each stream
 * is closed in a finally block, even when a read or write throws.
 */
package com.dorvatec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Acceso al disco
 */
public class DiskHelper {

	/**
	 * Escribe el texto en UTF-8, creando la carpeta si no existe
	 */
	public static void saveTextFile(String path, String text) throws IOException {
		File file = new File(path);
		// mkdirs returns false when the folder already exists; the result isn't checked, so a real
		// failure shows up as the exception from FileOutputStream.
		file.getParentFile().mkdirs();
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	public static String readTextFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return NetworkHelper.readText(in);
		} finally {
			in.close();
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at end of stream, and only `read` bytes are written because the
				// last chunk is usually shorter than the buffer.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
