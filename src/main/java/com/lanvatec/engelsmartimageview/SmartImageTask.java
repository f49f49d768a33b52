package com.lanvatec.engelsmartimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

// loads a SmartImage off the main thread and hands the bitmap (null when it couldn't be had)
// to its OnCompleteHandler on the main thread, unless the task was cancelled
public class SmartImageTask implements Runnable {
	private static final int BITMAP_READY = 0;

	/**
	 * Read only after the bitmap has loaded, so cancel stops the delivery, not the load.
	 */
	private boolean cancelled = false;
	private OnCompleteHandler onCompleteHandler;
	private SmartImage image;
	private Context context;

	/**
	 * Bound to the looper of the thread that creates it, so create it on the main thread to get
	 * the bitmap there.
	 */
	public static class OnCompleteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			onComplete((Bitmap) msg.obj);
		}

		public void onComplete(Bitmap bitmap) {
		}
	}

	public interface OnCompleteListener {
		public void onComplete();
		public void onFail();
	}

	public SmartImageTask(Context context, SmartImage image) {
		this.image = image;
		this.context = context;
	}

	@Override
	public void run() {
		Bitmap bitmap = image.getBitmap(context);
		// Without a handler the bitmap is dropped.
		if (!cancelled && onCompleteHandler != null)
			onCompleteHandler.sendMessage(onCompleteHandler.obtainMessage(BITMAP_READY, bitmap));
	}

	public void setOnCompleteHandler(OnCompleteHandler handler) {
		this.onCompleteHandler = handler;
	}

	public void cancel() {
		cancelled = true;
	}
}
