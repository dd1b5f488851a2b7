/*
 * Shared helpers for the Robolectric tests. A static block sends the Adjust SDK's outgoing
 * packages into adjustPackages instead of the network. startServer and signIn bring GameServer and
 * a signed-in player up, and installPlay makes PlayBillingService bindable. waitFor drives the
 * main looper while background threads finish, and the dialog helpers, overrideConfig and settings
 * shape what a test sees. Tests call startServer, then signIn, then installPlay when billing is
 * needed.
 */
package com.solrodex.sgp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IAttributionHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ISdkClickHandler;
import com.android.vending.PlayBillingService;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.stubs.GameServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test helpers: the game server stand-in, waiting for background tasks, settings.
 */
public final class TestSupport {

	/** What Adjust (the real SDK, on in the shipped config) would send: kept here, so no test reaches its servers. */
	public static final List<ActivityPackage> adjustPackages = new CopyOnWriteArrayList<ActivityPackage>();

	static {
		// One dynamic proxy implements all three Adjust handler interfaces. Every call returns
		// null, and addPackage also records its package.
		Object offline = Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] {IPackageHandler.class, IAttributionHandler.class, ISdkClickHandler.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						// equals, hashCode and toString run on the InvocationHandler itself, so
						// the proxy can still be compared, hashed and printed.
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(this, args);
						}
						if (method.getName().equals("addPackage")) {
							adjustPackages.add((ActivityPackage) args[0]);
						}
						return null;
					}
				});
		// These run once, when TestSupport is first loaded, which every test does through app() or
		// startServer.
		AdjustFactory.setPackageHandler((IPackageHandler) offline);
		AdjustFactory.setAttributionHandler((IAttributionHandler) offline);
		AdjustFactory.setSdkClickHandler((ISdkClickHandler) offline);
	}

	/**
	 * The game server stand-in, up and answering normally, and the app's INTERNET permission granted,
	 * as Android does at install (Robolectric does not; Adjust will not start without it).
	 */
	public static void startServer() throws Exception {
		// Granted on each start because the app's Adjust setup needs INTERNET.
		shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
		GameServer.start();
		// These setters are static calls, so a previous test's maintenance flag or minimum version
		// would otherwise carry over.
		GameServer.setMaintenance(false);
		GameServer.setMinimumVersion(null);
	}

	/** Signs a new user in through the launcher screen, as the app does once the opening movie has played. */
	public static SgpTopActivity signIn() {
		// SgpTopActivity is built through setup, and the helper waits until it finishes itself,
		// which marks the sign-in as done.
		app().setOpeningMoviePlayed();
		final SgpTopActivity top = Robolectric
				.buildActivity(SgpTopActivity.class).setup().get();
		waitFor(() -> top.isFinishing());
		return top;
	}

	/**
	 * Play's billing service stand-in, bound where the purchase helper looks for it, selling the
	 * first two products of the game server.
	 */
	public static PlayBillingService installPlay() throws Exception {
		// setupService runs the service's lifecycle, so the products added below are what its
		// binder will report.
		PlayBillingService play = Robolectric
				.setupService(PlayBillingService.class);
		// The arguments are product id, price, title and description; the ids must match the game
		// server's products for the billing list to show them.
		play.addProduct("munef.coin100", "¥120", "100コイン (Munef)", "100 coins");
		play.addProduct("munef.coin550", "¥600", "550コイン (Munef)", "550 coins");
		// The package manager must list the service with the BIND action filter, and bindService
		// must return play's binder, or the purchase helper finds no billing.
		ComponentName cn = new ComponentName("com.android.vending",
				PlayBillingService.class.getName());
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addServiceIfNotPresent(cn);
		pm.addIntentFilterForService(cn,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(app()).setComponentNameAndServiceForBindService(cn, play.onBind(null));
		return play;
	}

	public static SgpApplication app() {
		return (SgpApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until condition holds (background tasks run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 8000 ms of real time. Each round moves the main looper 20 ms, checks the
		// condition, then sleeps 20 ms so worker threads can progress, which gives at most about
		// 200 rounds.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt leaves the loop early, and the test then fails as timed out.
				break;
			}
		}
		fail("timed out");
	}

	/** Waits for a dialog newer than previous and returns it. */
	public static AlertDialog waitForDialog(AlertDialog previous) {
		// Comparing by identity with previous means a dialog already shown does not end the wait;
		// passing null accepts any dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button and runs what it posts. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle runs what the click posted, such as a finish call, before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into the text "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Settings the shipped config.xml does not choose (no SDK keys, looks), for this test's application. */
	public static SgpConfig overrideConfig(final Map<String, String> values) {
		// Keys present in values win, even when mapped to null; all other names fall back to the
		// shipped config.
		SgpConfig config = new SgpConfig(app()) {
			@Override
			public String getConfigString(String name) {
				return values.containsKey(name) ? values.get(name) : super.getConfigString(name);
			}
		};
		// The app's private config field is replaced by reflection, so app code reading it from
		// then on sees these overrides.
		ReflectionHelpers.setField(app(), "config", config);
		return config;
	}

	public static Map<String, String> settings(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments are read in key-value pairs, for example ("A","1","B","2") gives {A=1, B=2}. A
		// repeated key keeps its last value, and an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
