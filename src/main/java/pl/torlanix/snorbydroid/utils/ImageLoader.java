/*
 * Puts a placeholder drawable on an ImageView and then downloads the real image on an AsyncTask.
 * The bitmap replaces the placeholder only if the download and decode both succeed. Nothing is
 * cached, so every DisplayImage call fetches again.
 */
package pl.torlanix.snorbydroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a loader image, downloads the real image in the background and sets it on the view.
 */
public class ImageLoader {

	/**
	 * The context argument is not kept or used.
	 */
	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, int loader, ImageView imageView) {
		// The placeholder is set synchronously, so the view shows it from the moment of the call
		// until the task delivers a bitmap.
		imageView.setImageResource(loader);
		new DownloadImage(imageView).execute(url);
	}

	/**
	 * Async task downloading the image; the loader image stays if it fails.
	 * */
	class DownloadImage extends AsyncTask<String, String, Bitmap> {
		ImageView imageView;

		DownloadImage(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			try {
				// Only the first argument is used as the image URL.
				HttpURLConnection conn = (HttpURLConnection) new URL(args[0]).openConnection();
				InputStream is = conn.getInputStream();
				// BitmapFactory.decodeStream returns null for data it cannot decode, so a
				// non-image answer also leaves the placeholder.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
				return bitmap;
			} catch (Exception e) {
				Log.e("ImageLoader", "Error loading image " + e.toString());
				// Null is the failure signal checked in onPostExecute.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// This runs on the UI thread after doInBackground, so setting the bitmap on the view
			// here is allowed.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
	}
}
