/*
 * Shows an information page by reading a raw HTML resource into memory and loading it into a
 * WebView with a transparent background. Closing the screen also applies the info transition.
 */
package nl.sollefen.android;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import roboguice.inject.InjectView;

public class InfoActivity extends HelpBaseActivity
{
	@InjectView(R.id.wvInfo) WebView mWvInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setView();
		updateView();
	}

	private void setView()
	{
		setContentView(R.layout.info, getString(R.string.info_info));
	}
	
	private void updateView()
	{
		// Any failure while reading or loading is swallowed, leaving the WebView without content.
		try
		{
			// Read one byte at a time until read returns -1, then buffered in memory, so the whole
			// page is held as a single string.
			InputStream inputStream = getResources().openRawResource(R.raw.info);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			int i = inputStream.read();
			while (i != -1)
			{
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
	
			inputStream.close();
			// toString decodes with the platform default charset, while the WebView is told the
			// data is utf-8.
			String infoHTML = byteArrayOutputStream.toString();
			
			// base URL for resolving relative locations
			mWvInfo.loadDataWithBaseURL("http://www.vendor.example/", infoHTML, "text/html", "utf-8", null);
			// Transparent, so the layout background shows through.
			mWvInfo.setBackgroundColor(Color.TRANSPARENT);
		}
		catch (Exception e) {}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		// Called after super.finish on every finish, including back presses, so every close uses
		// the same transition.
		setInfoPendingTransition(true);
	}
}
