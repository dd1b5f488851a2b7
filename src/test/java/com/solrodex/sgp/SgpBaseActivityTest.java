/*
 * Builds the options menu on the signed-in top screen and on the game screen, and checks which
 * items are visible for each server number. It then clicks items and checks their dialogs and
 * effects: the about dialog and clipboard copy, the exit and init confirmations, the debug account
 * list, the heart counter toggle, and the long press that opens the menu. Robolectric records
 * process kills instead of performing them, so they are cleared before each test and read
 * afterwards.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.util.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The options menu that every screen builds, on the top and game screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SgpBaseActivityTest {

	private SgpTopActivity top;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		top = TestSupport.signIn();
		ShadowProcess.clearKilledProcesses();
	}

	@After
	public void tearDown() {
		// heartCounterEnabled is static, so a test that toggles it would leak into later tests
		// without this reset.
		SgpBaseActivity.heartCounterEnabled = false;
	}

	/**
	 * svno is written straight into the screen's config before the menu is built, so visibility
	 * reflects that server number. The method returns the visible titles in menu order, each
	 * followed by a comma, for example "A,B,".
	 */
	private static String visible(SgpBaseActivity activity, int svno) {
		ReflectionHelpers.setField(activity.sgpConfig, "svno", svno);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				shown.append(menu.getItem(i).getTitle()).append(",");
			}
		}
		return shown.toString();
	}

	@Test
	public void menuItemsFollowTheScreenAndTheServer() {
		// With svno 2 the debug items show; with 0 only about, exit and init remain. The game
		// screen adds the top and test-purchase items but not the web host choice.
		assertEquals("バージョン情報,終了,プッシュテスト,Webホスト選択,テストアカウント,ハートカウンター,初期化,", visible(top, 2));
		assertEquals("バージョン情報,終了,初期化,", visible(top, 0));
		SgpWebviewActivity web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		assertEquals("バージョン情報,終了,トップへ,プッシュテスト,テストアカウント,テスト購入,ハートカウンター,初期化,",
				visible(web, 2));
		assertEquals("バージョン情報,終了,初期化,", visible(web, 0));
	}

	@Test
	public void aboutShowsTheVersionTheInvitationCodeToCopyAndTheLinkedAccount() {
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemAbout);
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The version text combines the versionName and versionCode from the manifest.
		assertEquals("Version 1.0.0  (build 1)", ((TextView) about.findViewById(R.id.sgpVersionBuild)).getText().toString());
		assertEquals(app().getInvitationCode(), ((TextView) about.findViewById(R.id.sgpVersionInvite)).getText().toString());
		// The linked-account row stays hidden until a Google id is saved.
		assertEquals(View.GONE, about.findViewById(R.id.sgpVersionLinked).getVisibility());
		about.findViewById(R.id.sgpVersionCopyButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) top.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(app().getInvitationCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(top.getString(R.string.SGP_MSG_INFO_COPIED_CLIPBOARD), ShadowToast.getTextOfLatestToast());

		app().setGoogleId("player@gmail.com");
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemAbout);
		about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("player@gmail.com", ((TextView) about.findViewById(R.id.sgpVersionLinked)).getText().toString());
	}

	@Test
	public void exitAsksFirstAndWaitsForAPurchase() {
		// A purchase in progress is represented by a buying SKU; while it is set, confirming exit
		// must leave the process alive.
		app().setBuyingSku(new SkuDetails("inapp", "munef.coin100", "inapp", "¥120", "", ""));
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemExit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(top.getString(R.string.SGP_MSG_CONFIRM_EXIT), message(confirm));
		TestSupport.click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		app().setBuyingSku(null);
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemExit);
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void initClearsTheSavedAccountAndExits() {
		assertNotNull(app().getTermId());
		// Init is clicked through the id Menu.FIRST instead of an R.id entry.
		shadowOf(top).clickMenuItem(Menu.FIRST);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(top.getString(R.string.SGP_MSG_CONFIRM_INIT), message(confirm));
		TestSupport.click(confirm, DialogInterface.BUTTON_POSITIVE);
		// Confirming init wipes termId and authCode and then kills the process.
		assertNull(app().getTermId());
		assertNull(app().getAuthCode());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void debugTextListsTheServersTestAccountsAndTapCopies() {
		shadowOf(top).clickMenuItem(R.id.sgpMenuDebugText);
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("dev_tester_1@example.com", list.getAdapter().getItem(0));
		// Clicking position 1 copies the second account in the list to the clipboard.
		list.performItemClick(null, 1, 1);
		ClipboardManager clipboard = (ClipboardManager) top.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("dev_tester_2@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** The top screen, noting when its options menu is opened. */
	public static class MenuProbe extends SgpTopActivity {
		boolean menuOpened = false;

		@Override
		public void openOptionsMenu() {
			menuOpened = true;
		}
	}

	@Test
	public void aLongPressOpensTheMenu() {
		MenuProbe probe = Robolectric.buildActivity(MenuProbe.class).setup().get();
		// onLongPress is called directly instead of through a detected gesture.
		probe.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(probe.menuOpened);
	}

	@Test
	public void theHeartItemTogglesTheCounter() {
		// Each click flips the static flag, so two clicks return it to false.
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemHeart);
		assertTrue(SgpBaseActivity.heartCounterEnabled);
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemHeart);
		assertFalse(SgpBaseActivity.heartCounterEnabled);
	}
}
