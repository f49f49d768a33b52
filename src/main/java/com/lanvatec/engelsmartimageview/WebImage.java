package com.lanvatec.engelsmartimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

// the image at a URL, null when it can't be fetched or decoded
public class WebImage implements SmartImage {
	private String url;

	public WebImage(String url) {
		this.url = url;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		// A bad URL, a network error or an undecodable body all give null rather than an
		// exception.
		try {
			InputStream input = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
