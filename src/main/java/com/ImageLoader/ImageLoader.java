package com.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into views: from memory, else from the file cache in the app's cache
 * directory, else from the network on a background thread. While an image loads the view keeps
 * whatever the caller put in it.
 */
public class ImageLoader {

	private LruCache<String, Bitmap> memoryCache;
	private File cacheDir;
	// The URL each view asks for last; a download finishing for an older URL is not shown.
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			executorService.submit(new PhotoLoader(url, imageView));
	}

	/**
	 * Blocks while it downloads, so callers run it off the UI thread. Returns null when the image
	 * can't be had.
	 */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			return bitmap;
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
			if (bitmap == null) {
				InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					data.write(buffer, 0, count);
				in.close();
				bitmap = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
				if (bitmap != null) {
					OutputStream out = new FileOutputStream(file);
					data.writeTo(out);
					out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap != null)
			memoryCache.put(url, bitmap);
		return bitmap;
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	private class PhotoLoader implements Runnable {
		String url;
		ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!imageViewReused(url, imageView))
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
