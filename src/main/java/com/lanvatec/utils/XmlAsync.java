package com.lanvatec.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

// reads the body of the given URL in the background, null when it can't be had
public class XmlAsync extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... url) {
		try {
			InputStream input = new URL(url[0]).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The body is read in 8 KB chunks, held whole in memory and decoded as UTF-8 whatever
			// the server states.
			byte data[] = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				out.write(data, 0, count);
			}
			input.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
