/*
 * ImageView that loads its picture off the UI thread from a SmartImage source, such as a WebImage
 * built from a URL or a ContactImage built from a contact id. Every setImageUrl, setImageContact
 * and shorter setImage overload fills its missing arguments with null and passes them to the
 * four-argument setImage. That method shows an optional placeholder, cancels the view's previous
 * task and submits a new SmartImageTask to a pool that all instances share. The task's completion
 * handler sets the result, or a bitmap decoded from a named asset, and then notifies the caller's
 * listener.
 */
package com.lanvatec.engelsmartimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
	/**
	 * One static pool of four threads serves every SmartImageView, so at most four loads run at
	 * once across all views, and cancelAllTasks swaps it for a new pool.
	 */
	private static final int LOADING_THREADS = 4;
	private static ExecutorService threadPool = Executors.
			newFixedThreadPool(LOADING_THREADS);

	/**
	 * Task started by the latest setImage call, kept so the next call can cancel it before
	 * starting another.
	 */
	private SmartImageTask currentTask;
	/**
	 * Context from the constructor, used by getBitmapFromAsset to open the fallback asset.
	 */
	private Context context;
	public SmartImageView(Context context) { super(context); this.context = context; }
	public SmartImageView(Context context, AttributeSet attrs) { super(context, attrs); this.context=context; }
	public SmartImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		
	}

	// Helpers to set image by URL
	public void setImageUrl(String url) { setImage(new WebImage(url)); }
	public void setImageUrl(String url, SmartImageTask.OnCompleteListener completeListener) { setImage(new WebImage(url), completeListener); }
	public void setImageUrl(String url, String fallbackResource) { setImage(new WebImage(url), fallbackResource); }
	public void setImageUrl(String url, String fallbackResource, SmartImageTask.OnCompleteListener completeListener) { setImage(new WebImage(url), fallbackResource, completeListener); }
	public void setImageUrl(String url, String fallbackResource, Integer loadingResource) { setImage(new WebImage(url), fallbackResource, loadingResource); }
	public void setImageUrl(String url, String fallbackResource, Integer loadingResource, SmartImageTask.OnCompleteListener completeListener) { setImage(new WebImage(url), fallbackResource, loadingResource, completeListener); }


	// Helpers to set image by contact address book id
	public void setImageContact(long contactId) { setImage(new ContactImage(contactId)); }
	public void setImageContact(long contactId, String fallbackResource) { setImage(new ContactImage(contactId), fallbackResource); }
	public void setImageContact(long contactId, String fallbackResource, Integer loadingResource) { setImage(new ContactImage(contactId), fallbackResource, loadingResource); }


	// Set image using SmartImage object
	public void setImage(final SmartImage image) { setImage(image, null, null, null); }
	public void setImage(final SmartImage image, final SmartImageTask.OnCompleteListener completeListener) { setImage(image, null, null, completeListener); }
	public void setImage(final SmartImage image, final String fallbackResource) { setImage(image, fallbackResource, null, null); }
	public void setImage(final SmartImage image, final String fallbackResource, final SmartImageTask.OnCompleteListener completeListener) { setImage(image, fallbackResource, null, completeListener); }
	public void setImage(final SmartImage image, final String fallbackResource, final Integer loadingResource)  { setImage(image, fallbackResource, loadingResource, null); }
	
	/**
	 * A null loadingResource leaves the current drawable in place while loading. When the bitmap
	 * is null and there is no fallback, the view keeps whatever it showed before.
	 */
	public void setImage(final SmartImage image, final String fallbackResource, final Integer loadingResource, final SmartImageTask.OnCompleteListener completeListener)
	{
		// Set a loading resource
		if (loadingResource != null) {
			setImageResource(loadingResource);
		}

		// Cancel any existing tasks for this image view
		if (currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}

		// Set up the new task
		currentTask = new SmartImageTask(getContext(), image);
		currentTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
			@Override
			public void onComplete(Bitmap bitmap) {
				if (bitmap != null) {
					setImageBitmap(bitmap);
				} else {
					// A null result falls back to a file in the app's assets. If that file cannot
					// be decoded, the view keeps its image; if it cannot be opened, onFail is
					// called.
					if (fallbackResource != null)
						try {
							Bitmap bitmapFromAsset = getBitmapFromAsset(fallbackResource);
							if(bitmapFromAsset != null)
							setImageBitmap(bitmapFromAsset);
						} catch (IOException e) {
							e.printStackTrace();
							if(completeListener != null)
							completeListener.onFail();
						}
				}
				
				// onComplete fires on every completion, so when the fallback asset fails to open,
				// the listener receives onFail and then onComplete.
				if(completeListener != null)
				completeListener.onComplete();
			}
		});

		// Run the task in a threadpool
		threadPool.execute(currentTask);
	}
	
	/**
	 * Opens the asset by path through the context's AssetManager. It returns null when
	 * BitmapFactory cannot decode the data and throws IOException when the asset cannot be opened.
	 * The finally block closes the stream even if decoding throws.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{

	  InputStream istr;

	  Bitmap bitmap = null;
	  istr = context.getAssets().open(strName);
	  try {
		  bitmap = BitmapFactory.decodeStream(istr);
	  } finally {
		  istr.close();
	  }

	  return bitmap;
	}

	/**
	 * shutdownNow interrupts running loads and drops queued ones for every view; a fresh
	 * four-thread pool then takes later requests.
	 */
	public static void cancelAllTasks()
	{
		threadPool.shutdownNow();
		threadPool = Executors.newFixedThreadPool(LOADING_THREADS);
	}
}
