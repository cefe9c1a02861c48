/*
 * Second activation screen, where the user ticks a set of checkbox options and, when the cbBig box
 * is checked, also enters a last name and a postal code. The choices live in public static fields
 * that outlive the activity. readValues copies them into the widgets while the view is set up, and
 * writeValues copies the widgets back on Next, Previous and the back key. Next moves on to
 * ActivateCActivity only after checkInput passes.
 */
package nl.sollefen.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class ActivateBActivity extends HelpBaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	@InjectView(R.id.srcPreferences)
	ScrollView mScrPreferences;
	
	@InjectView(R.id.cbDrowning)
	CheckBox mCbDrowning;

	@InjectView(R.id.cbFire)
	CheckBox mCbFire;

	@InjectView(R.id.cbHeart)
	CheckBox mCbHeart;

	@InjectView(R.id.cbInjury)
	CheckBox mCbInjury;

	@InjectView(R.id.cbPoison)
	CheckBox mCbPoison;

	@InjectView(R.id.cbSuffocation)
	CheckBox mCbSuffocation;

	@InjectView(R.id.cbViolence)
	CheckBox mCbViolence;

	@InjectView(R.id.cbBig)
	CheckBox mCbBig;

	@InjectView(R.id.relLastName)
	RelativeLayout mRelLastName;
	
	@InjectView(R.id.etxtLastName)
	EditText mEtxtLastName;

	@InjectView(R.id.relPostalcode)
	RelativeLayout mRelPostalcode;
	
	@InjectView(R.id.etxtPostalcode)
	EditText mEtxtPostalcode;
	
	@InjectView(R.id.btnPrevious)
	Button mBtnPrevious;

	@InjectView(R.id.btnNext)
	Button mBtnNext;
	
	/**
	 * These are the defaults before the first save: every box checked except sBig, with empty
	 * texts.
	 */
	public static boolean sDrowning = true;
	public static boolean sFire = true;
	public static boolean sHeart = true;
	public static boolean sInjury = true;
	public static boolean sPoison = true;
	public static boolean sSuffocation = true;
	public static boolean sViolence = true;
	public static boolean sBig = false;
	
	public static String sLastName = "";
	public static String sPostalcode = "";	

	public static ActivateBActivity sInstance;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setupView();
		sInstance = this;
	};
	
	
	private void setupView() {
		
		setContentView(R.layout.activate_b, getString(R.string.preferences));

    	mBtnNext.setOnClickListener(this);	
    	mBtnPrevious.setOnClickListener(this);	

		// Restoring runs before the checked listener is attached, so setting mCbBig here neither
		// triggers onCheckedChanged nor moves focus; onResume then matches the fields' visibility.
		readValues();
		
		mCbBig.setOnCheckedChangeListener(this);		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the name and postal code rows match the box after setup or
		// after returning.
		updateView();
	}

	
	private void updateView() {
		
		if (mCbBig.isChecked()) {
			mRelLastName.setVisibility(View.VISIBLE);
			mRelPostalcode.setVisibility(View.VISIBLE);
		} else {
			mRelLastName.setVisibility(View.GONE);
			mRelPostalcode.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {

		if (_buttonView == mCbBig) {
			updateView();
			mEtxtPostalcode.requestFocus();
		}
	}

	
	public boolean checkInput() {
		
		// Without mCbBig the form is always valid. With it, the postal code is checked first, so
		// at most one toast appears.
		if (mCbBig.isChecked()) {
	
			String postalCode = mEtxtPostalcode.getText().toString();
			
			// Four digits then two letters with nothing between them: 1234AB passes, while 1234 AB
			// or 123AB fail.
			String patternStr = "^[0-9]{4}[a-zA-Z]{2}$";
			Pattern pattern = Pattern.compile(patternStr);
		    Matcher matcher = pattern.matcher(postalCode);
		    
		    if (!matcher.find()) {
		    	Toast.makeText(ActivateBActivity.this, R.string.error_postalcode, Toast.LENGTH_LONG).show();
				return(false);
			}

			String lastName = mEtxtLastName.getText().toString();
			
			// A name shorter than two characters is rejected, and spaces count as characters.
			if (lastName.length() < 2) {
		    	Toast.makeText(ActivateBActivity.this, R.string.error_lastname, Toast.LENGTH_LONG).show();
				return(false);
			}
		}
	    
	    return(true);
	}
	

	@Override
	public void onClick(View _v) {
		
		if (_v == mBtnNext) {

			if (checkInput()) {
				writeValues();
				
				Intent intent = new Intent(this, ActivateCActivity.class);
				startActivity(intent);	
			}
			
		} else if (_v == mBtnPrevious) {
			// Previous and back save the current values without validation, so an invalid postal
			// code can still end up in sPostalcode.
			writeValues();
			finish();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			writeValues();
		}
		// The key event still goes to the base class after saving, so normal back handling
		// continues.
		return super.onKeyDown(keyCode, event);
	}

	
	private void writeValues() {
		
		sDrowning = mCbDrowning.isChecked();
		sFire = mCbFire.isChecked();
		sHeart = mCbHeart.isChecked();
		sInjury = mCbInjury.isChecked();
		sPoison = mCbPoison.isChecked();
		sSuffocation = mCbSuffocation.isChecked();
		sViolence = mCbViolence.isChecked();
		sBig = mCbBig.isChecked();
		
		sLastName = mEtxtLastName.getText().toString();
		sPostalcode = mEtxtPostalcode.getText().toString();	
		
		// This also republishes the current instance, as onCreate does.
		sInstance = this;
	}

	
	private void readValues() {
		
		mCbDrowning.setChecked(sDrowning);
		mCbFire.setChecked(sFire);
		mCbHeart.setChecked(sHeart);
		mCbInjury.setChecked(sInjury);
		mCbPoison.setChecked(sPoison);
		mCbSuffocation.setChecked(sSuffocation);
		mCbViolence.setChecked(sViolence);
		mCbBig.setChecked(sBig);
		
		mEtxtLastName.setText(sLastName);
		mEtxtPostalcode.setText(sPostalcode);	
	}
}
