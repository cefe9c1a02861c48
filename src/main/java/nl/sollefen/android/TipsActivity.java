/*
 * Finds the category with a where-equals query on COLUMN_ETYPE and takes the first match. It
 * titles the screen with the category's name and lists that category's tips. A tap passes the
 * tip's database id on to TipActivity.
 */
package nl.sollefen.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.viewmodel.SClickListener;
import me.nortavel.rad.smodel.viewmodel.SListAdapter;

import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

import roboguice.inject.InjectView;

/**
 * Lists the tips of the category whose emergency type the extra TIP_CATEGORY_ID gives; a tap opens
 * the tip.
 */
public class TipsActivity extends HelpBaseActivity implements SClickListener
{
	@InjectView(R.id.lvTips) ListView mLvTips;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			TipCategory tipCategory = getSyncServiceWrapper().getDao(TipCategory.class).queryBuilder().where()
					.eq(TipCategory.COLUMN_ETYPE, getIntent().getIntExtra("TIP_CATEGORY_ID", 0)).queryForFirst();
			setContentView(R.layout.tips, tipCategory.getName());
			// The category's tips collection is copied into a new ArrayList before it goes to the
			// adapter.
			mLvTips.setAdapter(new SListAdapter(this, this, new ArrayList<Tip>(tipCategory.getTips()), R.layout.list_item));
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void onClick(SModel _sModel)
	{
		Intent tipIntent = new Intent(this, TipActivity.class);
		// getId() is the database key that TipActivity hands to queryForId.
		tipIntent.putExtra("TIP_ID", _sModel.getId());
		startActivity(tipIntent);
	}
}
