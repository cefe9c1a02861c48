/*
 * Adapts a list of SModel objects to list rows built from one layout, where each model's text and
 * image maps are keyed by view ids inside that layout. A row is inflated once and its found views
 * are cached in a holder kept as the row's tag. Recycled rows then only get new text, drawables
 * and visibility. The holder also tracks the model currently shown, which the adapter hands to the
 * SClickListener when the row is clicked.
 */
package me.nortavel.rad.smodel.viewmodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nortavel.rad.smodel.SModel;

public class SListAdapter extends BaseAdapter implements View.OnClickListener {
	
	private List<? extends SModel> mSModels;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mItemViewResId;
	
	private SClickListener mSClickListener;

	
	public SListAdapter(Context _context, SClickListener _sClickListener, List<? extends SModel> _sModels, int _itemViewResId) {
		super();
		
		mContext = _context;
		mSModels = _sModels;
		mInflater = LayoutInflater.from(mContext);
		mItemViewResId = _itemViewResId;
		mSClickListener = _sClickListener;
	}


	public int getCount() {
		return mSModels.size();
	}

	
	public SModel getItem(int _position) {		
		return mSModels.get(_position);
	}
	

	public long getItemId(int _position) {		
		// The row id is the model's own id, not its position.
		return getItem(_position).getId();
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		
		// Get model and listing data
		SModel sModel = getItem(_position);
		HashMap<Integer, String> listingTextData = sModel.getListingTextData();
		HashMap<Integer, Drawable> listingImageData = sModel.getListingImageData(mContext);
        
        // Inflate a new view if there is none to reuse
        if (_convertView == null) {
            // Inflated with no parent, so nothing is attached at this point.
            _convertView = mInflater.inflate(mItemViewResId, null);
        	
        	DynamicViewHolder holder = new DynamicViewHolder();
        	
        	// Create and add all text view
        	for (Map.Entry<Integer, String> entry : listingTextData.entrySet()) {
        		// Each map key is a view id inside the item layout, and the holder caches the
        		// found view under the same key so recycled rows skip findViewById.
        		TextView textView = (TextView)_convertView.findViewById(entry.getKey());
        		holder.mTextViews.put(entry.getKey(), textView);
        		textView.setText(entry.getValue());
        	}

        	// Create and add all image view
        	for (Map.Entry<Integer, Drawable> entry : listingImageData.entrySet()) {
        		ImageView imageView = (ImageView)_convertView.findViewById(entry.getKey());
        		holder.mImageViews.put(entry.getKey(), imageView);

        		// A null drawable hides the image with GONE, so it takes no space in the row.
        		if (entry.getValue() != null) {
	        		imageView.setImageDrawable(entry.getValue());
    				imageView.setVisibility(View.VISIBLE);
        		} else {
    				imageView.setVisibility(View.GONE);
        		}
        	}
        	        	        	
        	_convertView.setTag(holder);

        	holder.sModel = sModel;
        }
        else {     
        	// Recycled rows reuse the cached views. The holder's model is replaced so that a later
        	// click reports the model now shown, not the one the row was built for.
        	DynamicViewHolder holder = (DynamicViewHolder)_convertView.getTag();

        	holder.sModel = sModel;

        	// Update all text view
        	for (Map.Entry<Integer, String> entry : listingTextData.entrySet()) {
        		holder.mTextViews.get(entry.getKey()).setText(entry.getValue());
        	}
        	
        	// Update all image view
        	for (Map.Entry<Integer, Drawable> entry : listingImageData.entrySet()) {        		
        		// Visibility is set in both branches because a recycled row may still be hidden or
        		// visible from the model it showed before.
        		if (entry.getValue() != null) {
	        		holder.mImageViews.get(entry.getKey()).setImageDrawable(entry.getValue());
	        		holder.mImageViews.get(entry.getKey()).setVisibility(View.VISIBLE);
        		} else {            		
        			holder.mImageViews.get(entry.getKey()).setVisibility(View.GONE);
        		}
        	}
        }
        
        _convertView.setOnClickListener(this);

        return _convertView;
	}


	public void onClick(View _v) {

		// The row's tag is the holder, so the listener receives the model bound in the latest
		// getView for that row.
		DynamicViewHolder dynamicViewHolder = (DynamicViewHolder)_v.getTag();
		
		mSClickListener.onClick(dynamicViewHolder.sModel);
	}

	
	private class DynamicViewHolder {
		
    	public SModel sModel;
    	public HashMap<Integer, TextView> mTextViews;
    	public HashMap<Integer, ImageView> mImageViews;

    	{
        	mTextViews = new HashMap<Integer, TextView>();
        	mImageViews = new HashMap<Integer, ImageView>();
    	}
	}
}
