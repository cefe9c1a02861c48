/*
 * Pairs a drawable resource ID with a caption for one demo screen. getAllDemoItems supplies the
 * fixed set that DemoPagedAdapter shows page by page.
 */
package nl.sollefen.android.model;

import java.util.ArrayList;
import java.util.List;

import nl.sollefen.android.R;

public class DemoItem {
	
	int mScreenResId;
	String mText;
	
	public DemoItem(int _screenResId, String _text) {
		mScreenResId = _screenResId;
		mText = _text;
	}

	public int getScreenResId() {
		return mScreenResId;
	}

	public String getText() {
		return mText;
	}
	
	/**
	 * Builds a new list on each call, so callers may change it freely. It holds nine items with
	 * Dutch captions, and their order is the page order.
	 */
	public static List<DemoItem> getAllDemoItems() {
		List<DemoItem> result = new ArrayList<DemoItem>();
		result.add(new DemoItem(R.drawable.demo1, "Als iemand bij jou in de buurt alarm slaat, ontvang je een push notificatie."));
		result.add(new DemoItem(R.drawable.demo2, "Via de push notificatie open je HELP!\nWeiger of accepteer het alarm."));
		result.add(new DemoItem(R.drawable.demo3, "De route naar de noodsituatie wordt gepresenteerd."));
		result.add(new DemoItem(R.drawable.demo4, "Bekijk de tips om te zien wat je kan doen in de noodsituatie."));
		result.add(new DemoItem(R.drawable.demo5, "In een noodsituatie sla je via HELP! alarm. Druk op de juiste knop of bel alleen 112."));
		result.add(new DemoItem(R.drawable.demo6, "112 wordt gebeld en mensen in de buurt worden gealarmeerd."));
		result.add(new DemoItem(R.drawable.demo7, "Ga terug naar de app voor tips en de status van het alarm."));
		result.add(new DemoItem(R.drawable.demo8, "Stop het alarm als de noodsituatie voorbij is, of wacht tot het alarm automatisch stopt."));
		result.add(new DemoItem(R.drawable.demo9, "De spelregels nog even duidelijk op een rij:"));
		return result;
	}
	
	
}
