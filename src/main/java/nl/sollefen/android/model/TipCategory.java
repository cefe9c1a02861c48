/*
 * Groups tips under a named category stored in tip_categories, with the tips reached through an
 * ORMLite foreign collection. The constructor derives the category's emergency type from its exact
 * name, and getSmallIcon uses that type to pick the icon shown in listings.
 */
package nl.sollefen.android.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.annotations.ListingImageDisplay;
import me.nortavel.rad.smodel.sync.annotations.ListingTextDisplay;

import nl.sollefen.android.R;

@DatabaseTable(tableName = TipCategory.TABLE_NAME)
public class TipCategory extends SModel {
	public static final String TABLE_NAME = "tip_categories";
	/**
	 * Equals the field name, so queries can filter categories by type using this column name.
	 */
	public static final String COLUMN_ETYPE = "mEType";
	
	/**
	 * Filled by ORMLite when a category is read through its DAO; a category made with the public
	 * constructor has no collection yet, so addTip and removeTip need a loaded category.
	 */
	@ForeignCollectionField
	private ForeignCollection<Tip> mTips;
	
	@DatabaseField
	private String mName;
	
	@DatabaseField
	private String mImage;
	
	@DatabaseField(columnName=COLUMN_ETYPE)
	private int mEType;

	private TipCategory() {
	}
	
	/**
	 * The name must match exactly, case included; any other name leaves mEType at 0, the value of
	 * TYPE_HEART, and no name maps to TYPE_ONLY_112.
	 */
	public TipCategory(String _name, String _image) {
		mName = _name;
		mImage = _image;
		
		if (_name.equals("Hart")) {
			mEType=ERequest.TYPE_HEART;
		} else if (_name.equals("Letsel")) {
			mEType=ERequest.TYPE_INJURY;
		}else if (_name.equals("Gif / Allergie")) {
			mEType=ERequest.TYPE_POISON;
		}else if (_name.equals("Stikken")) {
			mEType=ERequest.TYPE_SUFFOCATE;
		}else if (_name.equals("Verdrinking")) {
			mEType=ERequest.TYPE_DROWNING;
		}else if (_name.equals("Brand")) {
			mEType=ERequest.TYPE_FIRE;
		}else if (_name.equals("Geweld")) {
			mEType=ERequest.TYPE_VIOLENCE;
		}
	}

	
	public void addTip(Tip _tip) {
		mTips.add(_tip);
	}
	
	public void removeTip(Tip _tip) {
		mTips.remove(_tip);
	}
	
	public ForeignCollection<Tip> getTips() {
		return mTips;
	}
	
	@ListingTextDisplay(resId = R.id.txtvTipCategoryName)
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	/**
	 * Picks the small icon drawable for each type from TYPE_HEART to TYPE_VIOLENCE.
	 */
	@ListingImageDisplay(resId = R.id.imgvIcon)
	public Drawable getSmallIcon(Context _context) {
		int imgResId=0;
		
		switch (getEType()) {
			case ERequest.TYPE_HEART : imgResId=R.drawable.icon_heart_small; break;
			case ERequest.TYPE_INJURY : imgResId=R.drawable.icon_injury_small; break;
			case ERequest.TYPE_POISON : imgResId=R.drawable.icon_poison_small; break;
			case ERequest.TYPE_SUFFOCATE : imgResId=R.drawable.icon_suffocation_small; break;
			case ERequest.TYPE_DROWNING : imgResId=R.drawable.icon_drowning_small; break;
			case ERequest.TYPE_FIRE : imgResId=R.drawable.icon_fire_small; break;
			case ERequest.TYPE_VIOLENCE : imgResId=R.drawable.icon_violence_small; break;
		}
		
		return _context.getResources().getDrawable(imgResId);
	}
	
	public String getImage() {
		return mImage;
	}
	
	public void setImage(String image) {
		mImage = image;
	}
	
	public int getEType() {
		return mEType;
	}
}
