// Stand-in for GreenDroid's PagedAdapter (greendroid.widget), which is not served: an adapter whose views are pages.
package greendroid.widget;

import android.widget.BaseAdapter;

public abstract class PagedAdapter extends BaseAdapter {
}
