/*
 * Shows every stored TipCategory through an SListAdapter that calls back this activity's onClick
 * with the tapped model. A tap opens TipsActivity and passes it the category's emergency type.
 */
package nl.sollefen.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.sql.SQLException;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.viewmodel.SClickListener;
import me.nortavel.rad.smodel.viewmodel.SListAdapter;

import nl.sollefen.android.model.TipCategory;

import roboguice.inject.InjectView;

/**
 * Lists the tip categories; a tap opens the tips of that category.
 */
public class TipCategoriesActivity extends HelpBaseActivity implements SClickListener
{
	@InjectView(R.id.lvTips) ListView mLvTips;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout and title are set before the query, so the screen shows even when the query
		// fails and leaves the list empty.
		setContentView(R.layout.tips, getString(R.string.tipcategories_title));
		try
		{
			mLvTips.setAdapter(new SListAdapter(this, this,
					getSyncServiceWrapper().getDao(TipCategory.class).queryForAll(), R.layout.choosetip_listitem));
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void onClick(SModel _sModel)
	{
		Intent tipsIntent = new Intent(this, TipsActivity.class);
		// The extra carries getEType(), not the database id, because TipsActivity matches it
		// against COLUMN_ETYPE, so both sides must change together.
		tipsIntent.putExtra("TIP_CATEGORY_ID", ((TipCategory) _sModel).getEType());
		startActivity(tipsIntent);
	}
}
