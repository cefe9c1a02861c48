/*
 * Edits which emergency types the user responds to, plus an optional section with last name and
 * postal code that is shown only while mCbBig is checked. onCreate loads the stored AppUser into
 * mAppUser and the widgets. Next copies the widgets into a freshly queried AppUser, validates the
 * input, and either finishes when equals finds no change or saves. The save uses a SyncController:
 * it sets FullUpdate as a lock and sends a high-priority update, and both the success and failure
 * handlers clear the flag in the local database.
 */
package nl.sollefen.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;
import me.nortavel.rad.smodel.viewmodel.SyncController;

import nl.sollefen.android.model.AppUser;

import roboguice.inject.InjectView;

public class PreferencesActivity extends HelpBaseActivity
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Loaded once in onCreate; onClick compares edits against it, and doSave writes the new values
	 * into this same object before syncing.
	 */
	private AppUser 		mAppUser;
	
	@InjectView(R.id.btnNext) 			Button mBtnNext;
	@InjectView(R.id.cbBig) 			CheckBox mCbBig;
	@InjectView(R.id.cbDrowning) 		CheckBox mCbDrowning;
	@InjectView(R.id.cbFire) 			CheckBox mCbFire;
	@InjectView(R.id.cbHeart) 			CheckBox mCbHeart;
	@InjectView(R.id.cbInjury) 			CheckBox mCbInjury;
	@InjectView(R.id.cbPoison) 			CheckBox mCbPoison;
	@InjectView(R.id.cbSuffocation) 	CheckBox mCbSuffocation;
	@InjectView(R.id.cbViolence) 		CheckBox mCbViolence;
	@InjectView(R.id.etxtLastName) 		EditText mEtxtLastName;
	@InjectView(R.id.etxtPostalcode) 	EditText mEtxtPostalcode;
	@InjectView(R.id.relLastName) 		RelativeLayout mRelLastName;
	@InjectView(R.id.relPostalcode) 	RelativeLayout mRelPostalcode;
	@InjectView(R.id.srcPreferences)	ScrollView mScrPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setView();
		
		mAppUser = getSyncServiceWrapper().queryAppUser();
		readValues(mAppUser);
		
		updateView();
	}
	
	private void setView()
	{
		setContentView(R.layout.preferences, getString(R.string.preferences));
		
		mBtnNext.setOnClickListener(this);

		// Only this checkbox needs a listener, because it toggles the visibility of the name and
		// postal code rows; the others are read only when saving.
		mCbBig.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Re-applied on resume so the rows' visibility matches the checkbox state.
		updateView();
	}
	
	private void updateView()
	{
		if (mCbBig.isChecked())
		{
			mRelLastName.setVisibility(RelativeLayout.VISIBLE);
			mRelPostalcode.setVisibility(RelativeLayout.VISIBLE);
		}
		else
		{
			mRelLastName.setVisibility(RelativeLayout.GONE);
			mRelPostalcode.setVisibility(RelativeLayout.GONE);
		}
	}
	
	public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked)
	{
		if (_buttonView == mCbBig)
		{
			updateView();
			// Focus moves even when the box is being unchecked, when the postal code row has just
			// been hidden.
			mEtxtPostalcode.requestFocus();
		}
	}
	
	public boolean checkInput()
	{
		// Name and postal code are validated only while the section is enabled; otherwise any text
		// passes.
		if (mCbBig.isChecked() == false)
			return true;
		
		{
	        String postalCode = mEtxtPostalcode.getText().toString();
	        // Four digits followed by two letters with anchors on both ends, so "1234AB" passes
	        // while "1234 AB" and "123AB" fail; find therefore acts as a full match.
	        String patternStr = "^[0-9]{4}[a-zA-Z]{2}$";
	        Pattern pattern = Pattern.compile(patternStr);
	        Matcher matcher = pattern.matcher(postalCode);
	        if (matcher.find() == false)
	        {
	        	Toast.makeText(this, R.string.error_postalcode, Toast.LENGTH_LONG).show();
	        	return false;
	        }
		}
		
		String lastName = mEtxtLastName.getText().toString();
        // Checked after the postal code, so at most one error toast appears; "A" fails, "Al"
        // passes.
        if (lastName.length() < 2)
        {
        	Toast.makeText(this, R.string.error_lastname, Toast.LENGTH_LONG).show();
        	return false;
        }
		
		return true;
	}
	
	public void onClick(View _v)
	{
		if (_v == mBtnNext)
		{
			// Filled from the widgets before validation; when the input is invalid, the toast
			// appears and the screen stays open.
			AppUser nextAppUser = getSyncServiceWrapper().queryAppUser();
			writeValues(nextAppUser);
			if (checkInput())
			{
				// When equals reports no difference, the screen closes without any sync.
				if (nextAppUser.equals(mAppUser))
				{
					finish();	// no changes
				}
				else
				{
					doSave();
				}
			}
		}
	}
	
	private void doSave()
	{
		new SyncController<AppUser>()
		{
			// Queried on the first createSyncResult call, before the new values are applied; the
			// null check keeps that first copy if the call repeats, and onFailure writes it back.
			AppUser mUnsavedAppUser;
			
			@Override
			protected SyncResult createSyncResult()
			{
				try
				{
					// Refreshing before writing puts the edits on top of the latest stored
					// version.
					getSyncServiceWrapper().refresh(mAppUser);	// get latest version from db
					if (mUnsavedAppUser == null)
						mUnsavedAppUser = getSyncServiceWrapper().queryAppUser();
					writeValues(mAppUser);				// fill mAppUser with new values
					// Stays set until onSucces or onFailure clears it through the local DAO.
					mAppUser.setFullUpdate(true);	// lock by setting FullUpdate
					return getSyncServiceWrapper().update(mAppUser, SyncTask.PRIORITY_HIGH);
				}
				catch (SQLException e)
				{
					// createSyncResult cannot throw the checked SQLException, so it is rethrown
					// unchecked.
					throw new RuntimeException(e);
				}
			}

			@Override
			protected void onFailure()
			{
				try
				{
					// unlock by rescinding FullUpdate
					mUnsavedAppUser.setFullUpdate(false);
					// Stored directly through the DAO, not through a sync update, so clearing the
					// lock creates no further server request.
					getSyncServiceWrapper().getDao(AppUser.class).update(mUnsavedAppUser);
				}
				catch (SQLException e)
				{
					// suppress
					e.printStackTrace();
				}
			}

			@Override
			protected void onSucces(AppUser _sModel)
			{
				try
				{
					// Refreshed first so the flag is cleared on the version the sync stored, not
					// on the in-memory copy.
					getSyncServiceWrapper().refresh(mAppUser);	// get latest version from db
					mAppUser.setFullUpdate(false);	// unlock by rescinding FullUpdate
					getSyncServiceWrapper().getDao(AppUser.class).update(mAppUser);
				}
				catch (SQLException e)
				{
					// suppress
					e.printStackTrace();
				}
				// Reached whether or not clearing the flag succeeded.
				PreferencesActivity.this.finish();
			}
		}.start(this, getSyncServiceWrapper(), R.string.preferences_save_busy, R.string.preferences_save_retry, true);
	}
	
	private void writeValues(AppUser _appUser)
	{
		// Must mirror readValues field by field; a field written here but not read there, or the
		// reverse, would make the equals check in onClick report false changes.
		_appUser.setTypeDrowning(mCbDrowning.isChecked());
		_appUser.setTypeFire(mCbFire.isChecked());
		_appUser.setTypeHart(mCbHeart.isChecked());
		_appUser.setTypeInjury(mCbInjury.isChecked());
		_appUser.setTypePoison(mCbPoison.isChecked());
		_appUser.setTypeChoking(mCbSuffocation.isChecked());
		_appUser.setTypeViolence(mCbViolence.isChecked());
		_appUser.setBigEnabled(mCbBig.isChecked());
		_appUser.setLastName(mEtxtLastName.getText().toString());
		_appUser.setPostalCode(mEtxtPostalcode.getText().toString());
	}
	
	private void readValues(AppUser _appUser)
	{
		mCbDrowning.setChecked(_appUser.isTypeDrowning());
		mCbFire.setChecked(_appUser.isTypeFire());
		mCbHeart.setChecked(_appUser.isTypeHart());
		mCbInjury.setChecked(_appUser.isTypeInjury());
		mCbPoison.setChecked(_appUser.isTypePoison());
		mCbSuffocation.setChecked(_appUser.isTypeChoking());
		mCbViolence.setChecked(_appUser.isTypeViolence());
		mCbBig.setChecked(_appUser.isBigEnabled());
		mEtxtLastName.setText(_appUser.getLastName());
		mEtxtPostalcode.setText(_appUser.getPostalCode());
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		// Gives leaving preferences the same transition as the info screen.
		setInfoPendingTransition(true);
	}
}
