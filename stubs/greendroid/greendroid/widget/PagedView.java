// Stand-in for GreenDroid's PagedView (greendroid.widget), which is not served: shows the adapter's pages one at
// a time; a tap moves on to the next page, and after the last one back to the first.
package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PagedView extends FrameLayout implements View.OnClickListener {
	private PagedAdapter mAdapter;
	private int mCurrentPage;

	public PagedView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		setOnClickListener(this);
	}

	public void setAdapter(PagedAdapter _adapter) {
		mAdapter = _adapter;
		mCurrentPage = 0;
		showPage();
	}

	public void onClick(View _view) {
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mCurrentPage = (mCurrentPage + 1) % mAdapter.getCount();
			showPage();
		}
	}

	private void showPage() {
		View oldPage = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			addView(mAdapter.getView(mCurrentPage, oldPage, this));
		}
	}
}
