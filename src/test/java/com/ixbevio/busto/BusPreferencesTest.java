package com.ixbevio.busto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusPreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void stopAndAliasAreKeptPerWidgetWithTheAliasRules() {
		BusPreferences first = new BusPreferences(context, 1);
		BusPreferences second = new BusPreferences(context, 2);
		first.setBusStop("1234");
		assertEquals("", second.getBusStop());
		assertEquals("Nome Fermata", first.getBusStopAlias());
		assertEquals("--", first.getBusStopAliasOnMain());

		first.setBusStopAlias("Nome Fermata");
		assertEquals("--", first.getBusStopAlias());
		first.setBusStopAlias("Casa");
		assertEquals("Casa", first.getBusStopAlias());
		assertEquals("Casa", first.getBusStopAliasOnMain());
		assertEquals("1234", new BusPreferences(context, 1).getBusStop());
	}

	@Test
	public void instanceCounterIsSharedByTheApp() {
		BusPreferences prefs = new BusPreferences(context, 1);
		assertEquals(-1, prefs.getInstance());
		assertFalse(prefs.isSingleInstance());
		prefs.setInstance();
		new BusPreferences(context, 2).setInstance();
		assertEquals(2, prefs.getInstance());
		prefs.unsetInstance();
		prefs.unsetInstance();
		assertEquals(0, prefs.getInstance());
		assertTrue(prefs.isSingleInstance());
	}
}
