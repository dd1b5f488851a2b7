/*
 * Checks SgpConfig's placeholder expansion, and how settings fall back to string resources or
 * defaults and are parsed. It uses both the shipped config and one overridden with unusual values.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpConfigTest {

	@Test
	public void placeholdersExpandToStringResources() {
		SgpConfig config = app().getConfig();
		assertEquals("Hi Munef!", config.expandPlaceholders("Hi {APP_NAME}!"));
		assertEquals("Munef: コイン", config.expandPlaceholders("{APP_NAME}: {COIN_UNIT}"));
		// An unknown name expands to the text "null" instead of being left as is; text without
		// braces comes back unchanged, and null stays null.
		assertEquals("[null]", config.expandPlaceholders("[{NO_SUCH_STRING}]"));
		assertEquals("plain", config.expandPlaceholders("plain"));
		assertNull(config.expandPlaceholders(null));
	}

	@Test
	public void settingsFallBackAndParseAsTheirRulesSay() {
		SgpConfig shipped = app().getConfig();
		assertEquals(app().getString(R.string.SGP_TITLE_BILLING), shipped.getBillingTitle());
		assertEquals(2, shipped.getSvno());
		assertFalse(shipped.isEnableFacebook());
		assertEquals("http://127.0.0.1:18080/shop/api/purchase", shipped.getGsPurchasePath());
		assertNull(shipped.getStringArray("web_exclude_urls"));

		// A blank billing title falls back to the resource, and a non-numeric SVNO parses as 0.
		// The test expects ENABLE_FACEBOOK "TRUE" to read as true, while APP_ORIENTATION_LANDSCAPE
		// "TRUE" still reads as not landscape.
		SgpConfig set = TestSupport.overrideConfig(TestSupport.settings("BILLING_TITLE", " ", "OAUTH_TITLE", "Google",
				"SVNO", "dev", "ENABLE_FACEBOOK", "TRUE", "APP_ORIENTATION_LANDSCAPE", "TRUE"));
		assertEquals(app().getString(R.string.SGP_TITLE_BILLING), set.getBillingTitle());
		assertEquals("Google", set.getOauthTitle());
		assertEquals(0, set.getSvno());
		assertTrue(set.isEnableFacebook());
		assertFalse(set.isLandscapeOrientation());
	}
}
