/*
 * Downloads images on a fixed pool of daemon threads and sets each one on its ImageView back on
 * the UI thread. DisplayImage queues one download per call, and stopThread shuts the pool down for
 * good. No image is cached or retried.
 */
package com.dorvira.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

	private final ExecutorService mExecutor;

	/**
	 * threads is the number of images loaded at the same time.
	 */
	public ImageLoader(Context context, int threads) {
		// Daemon threads do not keep the process alive. All pool threads share the name
		// ImageLoader.
		mExecutor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "ImageLoader");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * A view whose tag no longer equals url by the time the image arrives was recycled for
	 * another row and keeps its image; a view without a tag always gets it.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		// Every call queues a new download with no cache, so a url shown twice is fetched twice.
		mExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap;
				try {
					InputStream in = new URL(url).openStream();
					try {
						// decodeStream returns null for data it cannot decode; the UI step below
						// skips a null bitmap.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// Read failures, a malformed url among them, are logged, and the view keeps
					// what it showed.
					Log.e("ImageLoader", url + ": " + e);
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Object tag = imageView.getTag();
						if (bitmap != null && (tag == null || tag.equals(url)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	public void stopThread() {
		// Interrupts running downloads and drops queued ones. The executor then rejects new tasks,
		// so DisplayImage throws after this call.
		mExecutor.shutdownNow();
	}

}
