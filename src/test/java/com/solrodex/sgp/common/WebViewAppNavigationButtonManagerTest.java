/*
 * Checks that WebViewAppNavigationButtonManager ties each child button to the URL string at the
 * same index and that a click does that string's work. GS_URL loads the server's top page with the
 * app's query parameters. A function: string runs backWebPage or loads a javascript: URL. An
 * activity: string opens that class and finishes the WebView screen.
 */
package com.solrodex.sgp.common;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewAppNavigationButtonManagerTest {

	@Test
	public void eachButtonDoesTheWorkOfItsUrl() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
		SgpWebviewActivity web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		SgpWebView view = (SgpWebView) web.findViewById(R.id.sgpWebView);

		WebViewAppNavigationButtonManager manager =
				new WebViewAppNavigationButtonManager(web, Robolectric.buildAttributeSet().build());
		LinearLayout buttons = new LinearLayout(web);
		for (int i = 0; i < 4; i++) {
			buttons.addView(new ImageButton(web));
		}
		manager.addView(buttons);
		manager.setWebView(view);
		manager.setUrlStrings(new String[] { "activity:" + SgpHistoryActivity.class.getName(),
				"function:backWebPage", "function:javascript:showMenu()", "GS_URL" });

		buttons.getChildAt(3).performClick();
		String top = "http://127.0.0.1:18080/" + app().getQueryParameters("?");
		assertEquals(top, shadowOf(view).getLastLoadedUrl());
		assertEquals(top, app().getCurrentUrl());
		buttons.getChildAt(2).performClick();
		assertEquals("javascript:showMenu()", shadowOf(view).getLastLoadedUrl());
		// The WebView shadow is told it can go back before the back button is pressed, and exactly
		// one goBack call must follow.
		shadowOf(view).setCanGoBack(true);
		buttons.getChildAt(1).performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		buttons.getChildAt(0).performClick();
		assertEquals(SgpHistoryActivity.class.getName(),
				shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}
}
