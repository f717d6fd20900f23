package com.dordenor.umbulngentiaw;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads extra FROM_URI to the file TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing a reply of any of the UNACCEPTABLE_MIME_TYPES. Without OVERWRITE a file already at
 * TO_PATH is kept and reported as downloaded. Broadcasts DOWNLOADING, then DOWNLOADED (with
 * AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI and TO_PATH. The action
 * CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.dordenor.umbulngentiaw.FileDownloader.action.CANCEL";
	/**
	 * URIs whose download is to stop. A CANCEL intent is queued behind the download it stops, and
	 * takes its URI out again when its own turn comes.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.TO_PATH");
		String accept = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.ACCEPT_HEADER");
		boolean overwrite = intent.getBooleanExtra("com.dordenor.umbulngentiaw.extra.OVERWRITE", false);
		ArrayList<String> unacceptable
			= intent.getStringArrayListExtra("com.dordenor.umbulngentiaw.extra.UNACCEPTABLE_MIME_TYPES");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", fromUri);
		result.putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", toPath);
		result.putExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY",
				intent.getBooleanExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", false));
		File file = new File(toPath);
		if (overwrite == false && file.exists()) {
			broadcast(result, "DOWNLOADED");
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				throw new IOException(fromUri + ": unacceptable content type " + mimeType);
			}
			broadcast(new Intent(result), "DOWNLOADING");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled.contains(fromUri)) {
				file.delete();
				broadcast(result, "CANCELLED");
			} else {
				broadcast(result, "DOWNLOADED");
			}
		} catch (IOException e) {
			file.delete();
			result.putExtra("com.dordenor.umbulngentiaw.extra.ERROR_MESSAGE", e.getMessage());
			broadcast(result, "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(Intent intent, String result) {
		intent.setAction("com.dordenor.umbulngentiaw.FileDownloader.broadcast." + result);
		sendBroadcast(intent);
	}
}
