/*
 * Holds one tip's title and content in the tips table. Each tip points to its TipCategory, whose
 * foreign collection gathers the tips that point back to it.
 */
package nl.sollefen.android.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.sync.annotations.ListingTextDisplay;

import nl.sollefen.android.R;

@DatabaseTable(tableName = Tip.TABLE_NAME)
public class Tip extends SModel {
	public static final String TABLE_NAME = "tips";

	@DatabaseField @ListingTextDisplay(resId = R.id.txtvContent)
	private String mTitle;
	
	/**
	 * LONG_STRING lets ORMLite store the content as long text instead of a length-limited string.
	 */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String mContent;
	
	/**
	 * Stored as the category's id column.
	 */
	@DatabaseField(foreign=true)
	private TipCategory mTipCategory;
	
	private Tip() {
		
	}
	
	public Tip(String _title, String _content) {
		mContent = _content;
		mTitle = _title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String _title) {
		mTitle = _title;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setContent(String _content) {
		mContent = _content;
	}
	
	public TipCategory getTipCategory() {
		return mTipCategory;
	}
	
	public void setTipCategory(TipCategory _tipCategory) {
		mTipCategory=_tipCategory;
	}
	
}
