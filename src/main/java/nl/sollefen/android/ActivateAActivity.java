/*
 * First activation screen: it shows the terms as HTML read from a raw resource, checks the typed
 * phone number, and on Next asks once for acceptance of the terms before opening
 * ActivateBActivity. The accepted number and this instance are published through public static
 * fields, and mAcceptedTerms lets later Next presses skip the dialog. onCreate also logs the push
 * id and id of every stored AppUser read through the sync service wrapper's DAO.
 */
package nl.sollefen.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sollefen.android.model.AppUser;

import roboguice.inject.InjectView;

public class ActivateAActivity extends HelpBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	@InjectView(R.id.btnNext)
	Button mBtnNext;
	
	@InjectView(R.id.etxtPhoneNumber)
	EditText mEtxtPhoneNumber;
	
	@InjectView(R.id.wvTerms)
	WebView mWvTerms;
	
	/**
	 * Set only in openNextActivity, so it becomes true once the user has confirmed the terms with
	 * Yes.
	 */
	boolean mAcceptedTerms = false;	
	
	public static ActivateAActivity sInstance;
	public static String sNumber = "061234567890";

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setView();
		loadView();
		
		try {
			List<AppUser> appUsers = getSyncServiceWrapper().getDao(AppUser.class)
				.queryForAll();
			
			for (AppUser appUser : appUsers) {
				Log.i("a", appUser.getAndroidPushId() + " - " + appUser.getId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	private void setView() {
		
		setContentView(R.layout.activate_a, getString(R.string.activation));
		
		mBtnNext.setOnClickListener(this);	
		mEtxtPhoneNumber.setOnEditorActionListener(this);
	}

	
	private void loadView() {
		
		// Any exception while reading or loading is swallowed, leaving the terms area without
		// content from this method.
		try {
			// Load the terms
			InputStream inputStream = getResources().openRawResource(R.raw.terms);
			
			// Read html file into string buffer
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		    // Copies the raw resource one byte at a time until read returns -1 at the end of the
		    // stream.
		    int value = inputStream.read();
		    while (value != -1){
		        byteArrayOutputStream.write(value);
		        value = inputStream.read();
		    }
		    inputStream.close();
		    
		    // The bytes become text in the platform default charset, not in the utf-8 passed to
		    // the WebView below.
		    String termsHTML = byteArrayOutputStream.toString();
		    
			// Set html data to WebView
		    mWvTerms.loadDataWithBaseURL("http://www.terms-host.example/", termsHTML, "text/html", "utf-8", null);
		    mWvTerms.setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception _e) {
			// Do nothing
		};
	}

	
	public void onClick(View _v) {
		
		if (_v == mBtnNext) {

			// Read before the dialog and captured as final, so the number that passed checkInput
			// is the one passed on, even if the field changes while the dialog is open.
			final String number = mEtxtPhoneNumber.getText().toString();
			
			if (checkInput()) {

				// Let's make an alert box to accept the terms
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.accept_terms)
				       .setCancelable(false)
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   openNextActivity(number);
				           }
				       })
				       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				
				// If we didn't accept them already
				if (!mAcceptedTerms) {
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					openNextActivity(number);
				}
			}
		}
	}
	

	private void openNextActivity(String _number) {
		
		// Let's go to the next step
		sNumber = _number;
		sInstance = this;
		
		// We have confirmed the terms, let's note that
		mAcceptedTerms = true;

		Intent intent = new Intent(this, ActivateBActivity.class);
		startActivity(intent);	
	}

	
	public boolean checkInput() {
		
		boolean result = true;
		
		String number = mEtxtPhoneNumber.getText().toString();

		// The ^ and $ anchors force a whole-string match: either 06 followed by eight digits, e.g.
		// 0612345678, or a plus sign, two digits, 6 and eight digits, e.g. +31612345678. Spaces or
		// dashes make it fail.
		String patternStr = "^((06)|(\\+\\d{2}6))\\d{8}$";
		Pattern pattern = Pattern.compile(patternStr);
	    Matcher matcher = pattern.matcher(number);

	    if (!matcher.find()) {
	    	Toast.makeText(ActivateAActivity.this, R.string.phonenumber_required, Toast.LENGTH_LONG).show();
			result = false;
		}
	    
	    return(result);
	}

	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean result = false;
		
	    if (v == mEtxtPhoneNumber) {
	    	// Any editor action on the phone field only hides the soft keyboard and is reported as
	    	// handled; checking and moving on happen only through Next.
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(mEtxtPhoneNumber.getWindowToken(), 0);
	    	result = true;
	    }

        return(result);
	}
}
