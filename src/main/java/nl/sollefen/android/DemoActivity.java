/*
 * Screen that shows the demo pages in a PagedView, fed by DemoItem.getAllDemoItems, under the base
 * layout with the fixed title "Demo".
 */
package nl.sollefen.android;

import android.os.Bundle;

import greendroid.widget.PagedView;

import nl.sollefen.android.helpers.DemoPagedAdapter;
import nl.sollefen.android.model.DemoItem;

public class DemoActivity extends HelpBaseActivity {

	private PagedView mPvDemo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupView();
		updateView();
	}
	
	private void setupView() {
		setContentView(R.layout.demo, "Demo");
		
		mPvDemo = (PagedView) findViewById(R.id.pvDemo);
		DemoPagedAdapter demoPagedAdapter = new DemoPagedAdapter(this, DemoItem.getAllDemoItems());
		mPvDemo.setAdapter(demoPagedAdapter);		
	}

	private void updateView() {
		
	}
}
