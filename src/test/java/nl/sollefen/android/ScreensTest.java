/*
 * Walks the secondary screens after registration: the tip categories down to one tip, the demo
 * pager, preferences with their validation and server save, the info page, and two debug menu
 * items that reset stored data. Menu items are triggered through the home activity's shadow, and
 * screens reached that way are opened with next() so they run their lifecycle. List rows only
 * exist once populateItems has run, which row() does before each lookup.
 */
package nl.sollefen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import greendroid.widget.PagedView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import nl.sollefen.android.model.DemoItem;
import nl.sollefen.android.model.ERequest;
import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

/** Tips, demo, preferences, info and the debug menu. */
public class ScreensTest extends AppTest {

	/**
	 * Populates before each read, since a ListView under Robolectric has no child views until it
	 * is laid out.
	 */
	private static View row(ListView _list, int _position) {
		shadowOf(_list).populateItems();
		return _list.getChildAt(_position);
	}

	@Test
	public void browseTipsFromCategoriesToOneTip() {
		Activity home = registerUser();
		click(home, R.id.btnTips);
		Activity categories = next(5000);
		assertEquals(host.app.getString(R.string.tipcategories_title), text(categories, R.id.txtvTitle));
		ListView list = categories.findViewById(R.id.lvTips);
		// Seven categories come with the stored tips; the one at position 1 is "Letsel".
		assertEquals(7, list.getCount());
		assertEquals("Letsel", text(row(list, 1), R.id.txtvTipCategoryName));
		row(list, 1).performClick();

		Activity tips = next(5000);
		assertEquals("Letsel", text(tips, R.id.txtvTitle));
		row(tips.findViewById(R.id.lvTips), 0).performClick();

		Activity tip = next(5000);
		assertEquals("Bloeding stoppen", text(tip, R.id.txtvTitle));
		// The tip body goes into the WebView through loadDataWithBaseURL, so the check reads the
		// data of that last call.
		assertTrue(shadowOf((WebView) tip.findViewById(R.id.wvTip)).getLastLoadDataWithBaseURL().data.startsWith("Druk met een schone doek"));
	}

	@Test
	public void demoShowsItsNinePages() {
		Activity home = registerUser();
		click(home, R.id.btnDemo);
		Activity demo = next(5000);
		PagedView pages = demo.findViewById(R.id.pvDemo);
		// Each click moves one page on; after the last item the pager is back on the first, as the
		// final assertion checks.
		for (DemoItem item : DemoItem.getAllDemoItems()) {
			assertEquals(item.getText(), text(pages, R.id.txtvTitle));
			pages.performClick();
		}
		assertEquals(DemoItem.getAllDemoItems().get(0).getText(), text(pages, R.id.txtvTitle));
	}

	/**
	 * Three saves: one with nothing changed, which finishes the screen yet leaves the planted
	 * "untouched" value on the server; one with cbBig checked and a four-digit postal code, which
	 * only shows the postal code toast and keeps the screen open; and one with valid changes,
	 * which sends a full update carrying os_type as well as type_fire and also changes the local
	 * user.
	 */
	@Test
	public void preferencesSaveOnlyValidChangesWithAFullUpdate() {
		Activity home = registerUser();
		String appUserId = Long.toString(data().queryAppUser().getId());
		shadowOf(home).clickMenuItem(Menu.FIRST);
		Activity preferences = next(5000);
		CheckBox fire = preferences.findViewById(R.id.cbFire);
		assertTrue(fire.isChecked());
		host.server.get("app_users", Long.parseLong(appUserId)).put("type_fire", "untouched");

		click(preferences, R.id.btnNext);
		settle();
		assertTrue(preferences.isFinishing());
		assertEquals("untouched", host.server.get("app_users", Long.parseLong(appUserId)).get("type_fire"));

		shadowOf(home).clickMenuItem(Menu.FIRST);
		preferences = next(5000);
		((CheckBox) preferences.findViewById(R.id.cbBig)).setChecked(true);
		((EditText) preferences.findViewById(R.id.etxtPostalcode)).setText("1234");
		click(preferences, R.id.btnNext);
		assertEquals(host.app.getString(R.string.error_postalcode), ShadowToast.getTextOfLatestToast());
		assertFalse(preferences.isFinishing());

		((CheckBox) preferences.findViewById(R.id.cbBig)).setChecked(false);
		((CheckBox) preferences.findViewById(R.id.cbFire)).setChecked(false);
		click(preferences, R.id.btnNext);
		Activity saving = preferences;
		waitFor("the saved preferences", saving::isFinishing);
		assertEquals("false", host.server.get("app_users", Long.parseLong(appUserId)).get("type_fire"));
		assertEquals("android", host.server.get("app_users", Long.parseLong(appUserId)).get("os_type"));
		assertFalse(data().queryAppUser().isTypeFire());
	}

	/**
	 * With the server offline the save ends in a retry dialog; the negative answer keeps the
	 * screen open, and the local user still has type fire, so the unchecked box was not stored.
	 */
	@Test
	public void preferencesThatCannotBeSavedAskToRetryAndUnlock() {
		Activity home = registerUser();
		shadowOf(home).clickMenuItem(Menu.FIRST);
		Activity preferences = next(5000);
		host.server.offline = true;
		((CheckBox) preferences.findViewById(R.id.cbFire)).setChecked(false);
		click(preferences, R.id.btnNext);
		waitFor("the retry dialog", () -> alert() != null);
		assertEquals(host.app.getString(R.string.preferences_save_retry), shadowOf(alert()).getMessage());
		answer(0);
		assertFalse(preferences.isFinishing());
		assertTrue(data().queryAppUser().isTypeFire());
	}

	@Test
	public void infoShowsTheInfoText() {
		Activity home = registerUser();
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		Activity info = next(5000);
		assertTrue(shadowOf((WebView) info.findViewById(R.id.wvInfo)).getLastLoadDataWithBaseURL().data.contains("Over HELP!"));
	}

	/**
	 * After a fix a request is stored locally; the menu item at Menu.FIRST + 1337 removes it but
	 * keeps the user, the 7 categories and 14 tips, while Menu.FIRST + 1336 removes the user and
	 * the tips, so the next launch goes to activation screen A.
	 */
	@Test
	public void debugResetsHardOrKeepingTheUserAndTips() throws Exception {
		Activity home = registerUser();
		fix(52.37, 4.89, 30);
		data().create(new ERequest(data().queryAppUser(), ERequest.TYPE_FIRE), 1);
		shadowOf(home).clickMenuItem(Menu.FIRST + 1337);
		assertFalse(data().oneActiveERequestExists());
		assertTrue(data().oneAppUserExists());
		assertEquals(7, data().getDao(TipCategory.class).countOf());
		assertEquals(14, data().getDao(Tip.class).countOf());

		shadowOf(home).clickMenuItem(Menu.FIRST + 1336);
		assertFalse(data().oneAppUserExists());
		assertEquals(0, data().getDao(TipCategory.class).countOf());
		launch();
		assertTrue(next(5000) instanceof ActivateAActivity);
	}
}
