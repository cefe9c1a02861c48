/*
 * Reads one Tip by id through the sync service wrapper and fills the screen from it, with the
 * title going to the base activity and the HTML content going into the WebView.
 */
package nl.sollefen.android;

import android.os.Bundle;
import android.webkit.WebView;

import java.sql.SQLException;

import nl.sollefen.android.model.Tip;

import roboguice.inject.InjectView;

/**
 * Shows the tip whose id the extra TIP_ID gives.
 */
public class TipActivity extends HelpBaseActivity
{
	@InjectView(R.id.wvTip) WebView mWvTip;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// When the extra is missing the id is 0, and an SQLException is only printed, so no
			// layout is set.
			Tip tip = getSyncServiceWrapper().getDao(Tip.class).queryForId(getIntent().getLongExtra("TIP_ID", 0));
			setContentView(R.layout.tip, tip.getTitle());
			mWvTip.loadDataWithBaseURL(null, tip.getContent(), "text/html", "utf-8", null);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
