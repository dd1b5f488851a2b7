/*
 * Tests SgpPlay.startLinkAccount against GameServer through link, which turns the success and
 * error callbacks into a return value plus an error code. The cases are: a sent user answered on
 * 201, a server user fetched when the four-argument constructor is used, a Google ID held by
 * another player (432), an unknown user (404), maintenance (555), and a stopped server (0). setUp
 * keeps the signed-in SgpTopActivity, which each SgpPlay is built on.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.stubs.GameServer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpPlayTest {

	private SgpTopActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		activity = TestSupport.signIn();
	}

	/** The user startLinkAccount reports, or null with the error code in error. */
	private SgpPfUser link(SgpPfUser user, final AtomicInteger error) {
		final AtomicReference<SgpPfUser> result = new AtomicReference<SgpPfUser>();
		// MIN_VALUE marks "nothing reported yet" because 0 is itself a reported code (stopped
		// server), so waitFor ends as soon as either callback fires.
		error.set(Integer.MIN_VALUE);
		new SgpPlay(activity).startLinkAccount(new SgpPlay.OnStartFinishedListener() {
			@Override
			public void onStart(SgpPfUser pfUser) {
				result.set(pfUser);
			}

			@Override
			public void onError(int errorCode) {
				error.set(errorCode);
			}
		}, user);
		waitFor(() -> result.get() != null || error.get() != Integer.MIN_VALUE);
		return result.get();
	}

	@Test
	public void linkingAnswersTheSentUserOn201AndAGoogleIdAnotherPlayerHoldsIsAnError() {
		AtomicInteger error = new AtomicInteger();
		String termId = app().getTermId();
		String authCode = app().getAuthCode();
		// The answer is the user that was sent: its termId and Google ID are kept and no
		// invitation code is filled in.
		SgpPfUser sent = link(new SgpPfUser(termId, authCode, "play-link@gmail.com", null, true), error);
		assertEquals(termId, sent.getTermId());
		assertEquals("play-link@gmail.com", sent.getGoogleId());
		assertNull(sent.getInvitationCode());

		// With termId cleared, signIn registers another player. That player then asks for the
		// Google ID the first player already holds and gets 432.
		app().setTermId(null);
		TestSupport.signIn();
		assertNull(link(new SgpPfUser(app().getTermId(), app().getAuthCode(), "play-link@gmail.com", null, true), error));
		assertEquals(432, error.get());
	}

	@Test
	public void withoutContinueFlagTheServersUserIsFetched() {
		AtomicInteger error = new AtomicInteger();
		SgpPfUser user = link(new SgpPfUser(app().getTermId(), app().getAuthCode(), null, null), error);
		assertEquals(app().getTermId(), user.getTermId());
		assertEquals(app().getInvitationCode(), user.getInvitationCode());
	}

	@Test
	public void failuresReachOnError() throws Exception {
		AtomicInteger error = new AtomicInteger();
		// A termId the server does not know yields 404.
		link(new SgpPfUser("99999999", "none", null, null), error);
		assertEquals(404, error.get());

		GameServer.setMaintenance(true);
		link(new SgpPfUser(app().getTermId(), app().getAuthCode(), null, null), error);
		assertEquals(555, error.get());

		// With the server stopped the error code is 0. The finally block restarts GameServer so
		// later tests find it up.
		GameServer.stop();
		try {
			link(new SgpPfUser(app().getTermId(), app().getAuthCode(), null, null), error);
			assertEquals(0, error.get());
		} finally {
			GameServer.start();
		}
	}
}
