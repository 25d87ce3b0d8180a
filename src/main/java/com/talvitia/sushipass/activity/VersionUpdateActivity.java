/*
 * Full-screen update prompt that closes on almost any tap. onCreate shows the layout and starts
 * GetXMLTask to fetch an image whose URL comes in the "picturePath" extra. Only the launch button
 * does more: it opens the store listing through a market URI before finishing. The task downloads
 * off the UI thread, and if fetching or decoding throws, it shows the bundled pop drawable
 * instead.
 */
package com.talvitia.sushipass.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.talvitia.sushipass.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class VersionUpdateActivity extends Activity {
	
	/**
	 * Set by onCreate and read by GetXMLTask.onPostExecute once the download finishes.
	 */
	ImageView imageView = null;
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    String picturePath = getIntent().getStringExtra("picturePath");
	    
	    // ボタンとイメージ設定
	    LayoutInflater inflater = this.getLayoutInflater();
		View baseView = inflater.inflate(R.layout.version_update, null);
		setContentView(baseView);
		
		imageView = (ImageView)findViewById(R.id.imageViewUpdates);
	    
	    ImageView imageViewCancelUpdate = (ImageView)findViewById(R.id.imageViewCancelUpdate);
		
		imageViewCancelUpdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				finish();
				
			}
		});
		
		ImageView imageViewLaunchUpdate = (ImageView)findViewById(R.id.imageViewLaunchUpdate);
		
		imageViewLaunchUpdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// market: URIs are handled by the installed app store; with none installed,
				// startActivity throws ActivityNotFoundException.
				intent.setData(Uri.parse("market://details?id=com.example.app"));
				startActivity(intent);

				finish();
				
			}
		});
		
		// Same view id as imageView, so tapping the downloaded picture also just closes the
		// screen.
		ImageView imageViewUpdate = (ImageView)findViewById(R.id.imageViewUpdates);
		
		imageViewUpdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		
		// Taps anywhere else on the layout close it as well.
		baseView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				finish();
				
			}
		});
		
	    
	    // Passes exactly one path, so doInBackground performs one download.
	    new GetXMLTask().execute(picturePath);
	  }
	  
	private class GetXMLTask extends AsyncTask<String, Void, Bitmap> {

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	      Bitmap map = null;
	      // With several URLs only the last bitmap is kept.
	      for (String url : urls) {
	        map = downloadImage(url);
	      }
	      return map;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	
	    	final Bitmap res = result;
	    	
	    	// onPostExecute already runs on the UI thread, where runOnUiThread executes the block
	    	// immediately.
	    	VersionUpdateActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	            	VersionUpdateActivity.this.imageView.setImageBitmap(res);  
	            }
	          });
	    }

	 // Creates Bitmap from InputStream and returns it
	    private Bitmap downloadImage(String url) {
	      Bitmap bitmap = null;
	      InputStream stream = null;
	      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	      // A sample size of 1 decodes at full resolution with no downsampling.
	      bmOptions.inSampleSize = 1;

	      try {
	        stream = getHttpConnection(url);
	        bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
	        // For a non-200 response the stream is null, so this block throws and the catch shows
	        // the fallback drawable.
	        stream.close();
	      } catch (Exception e1) {
	        e1.printStackTrace();
	        // Any exception lands here, whether a malformed URL, a failed connection or a non-HTTP
	        // scheme.
	        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pop);
	      }
	      return bitmap;
	    }

	// Makes HttpURLConnection and returns InputStream

	    private InputStream getHttpConnection(String urlString) throws Exception {
	      InputStream stream = null;
	      URL url = new URL(urlString);
	      URLConnection connection = url.openConnection();

	      try {
	        // A non-HTTP URL makes this cast throw; the exception is logged and rethrown to
	        // downloadImage.
	        HttpURLConnection httpConnection = (HttpURLConnection) connection;
	        httpConnection.setRequestMethod("GET");
	        httpConnection.connect();

	        // Any other status leaves the returned stream null.
	        if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	          stream = httpConnection.getInputStream();
	        }
	      } catch (Exception ex) {
	        ex.printStackTrace();
	        throw ex;
	      }
	      return stream;
	    }
	}
	  
}
