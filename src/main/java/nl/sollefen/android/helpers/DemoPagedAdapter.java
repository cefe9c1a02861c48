/*
 * Shows the demo screens as pages: each page's view is inflated from a layout, given a DemoItem's
 * caption and screenshot, and reused through a Holder kept in the view's tag.
 */
package nl.sollefen.android.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import greendroid.widget.PagedAdapter;

import java.util.List;

import nl.sollefen.android.R;
import nl.sollefen.android.model.DemoItem;

public class DemoPagedAdapter extends PagedAdapter{
	
	private List<DemoItem> mDemoItems;
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Caches the two child views so a reused page skips findViewById.
	 */
	private class Holder {
		public TextView mTxtvTitle;
		public ImageView mImgvScreen;
	}

	public DemoPagedAdapter(Context _context, List<DemoItem> _demoItems) {
		mDemoItems = _demoItems;
		mLayoutInflater = LayoutInflater.from(_context);
		// Tells observers the data set changed, so a pager bound later still reads the list it was
		// given.
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mDemoItems.size();
	}

	public DemoItem getItem(int _position) {
		return mDemoItems.get(_position);
	}

	/**
	 * The ID is the position, so IDs stay stable only while the list order is unchanged.
	 */
	public long getItemId(int _position) {
		return _position;
	}

	public View getView(int _position, View _convertView, ViewGroup _parent) {
		DemoItem demoItem = getItem(_position);
        Holder holder;
        
        // With no view to reuse, inflate one and attach its Holder; a reused view already carries
        // a Holder from this branch.
        if (_convertView == null) {
            holder = new Holder();
            
            _convertView = mLayoutInflater.inflate(R.layout.choosedemotip_listitem, null);
            
            holder.mTxtvTitle = (TextView) _convertView.findViewById(R.id.txtvTitle);
            holder.mImgvScreen = (ImageView) _convertView.findViewById(R.id.imgvScreen);

            _convertView.setTag(holder);
        } else {
            holder = (Holder) _convertView.getTag();
        }
        
        holder.mTxtvTitle.setText(demoItem.getText());
        holder.mImgvScreen.setImageResource(demoItem.getScreenResId());

        return _convertView;
	}
}
