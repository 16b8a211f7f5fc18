package com.ixbevio.buslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.format.Time;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityLibraryTest {

	private static final String COMPOUND_REPLY = "[{\"y\":2021,\"m\":3,\"d\":15},\"[{\\\"msg\\\":\\\"a\\\"},{\\\"msg\\\":\\\"b\\\"}]\"]";
	private static final long TEN_O_CLOCK = LocalDateTime.of(2026, 12, 12, 10, 0)
			.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	private Context context;
	private UtilityLibrary lib;
	private LoopbackServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		SystemClock.setCurrentTimeMillis(TEN_O_CLOCK);
		lib = new UtilityLibrary(context);
		server = new LoopbackServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void assertArrivals(BusListElements list, String... lineAndMinutes) {
		assertEquals(lineAndMinutes.length, list.lenSize());
		for (int i = 0; i < lineAndMinutes.length; i++) {
			assertEquals(lineAndMinutes[i], list.getBusLine(i) + " " + list.getArrivalBusLine(i));
		}
	}

	@Test
	public void urlsOfTheThreeCitiesCarryTheStop() {
		assertTrue(lib.getURL("busmi", "11").endsWith("AttesaFermata?codFerm=11&cmdRicerca=cerca"));
		assertTrue(lib.getURL("BUSTO", "22").endsWith("arrivi.jsp?n=22"));
		assertTrue(lib.getURL("busrm", "33").endsWith("/paline/?cerca=33&Submit=Cerca&nav=2"));
		assertEquals("", lib.getURL("busge", "44"));
	}

	@Test
	public void milanTableRowsGiveTheirSentinelsAndAShortRowEndsTheParse() {
		String rows = "";
		int line = 90;
		for (String wait : new String[] {"IN ARRIVO", "IN PARTENZA", "RICALCOLO", "5 MIN", "*", "MIN"}) {
			rows += "<tr><td>Line " + line++ + "</td><td>Centrale</td><td>" + wait + "</td></tr>";
		}
		String page = "<div class=\"message\"><table>" + rows + "<tr><td>Line 96</td></tr>"
				+ "<tr><td>Line 97</td><td>x</td><td>7 MIN</td></tr></table></div>";
		BusListElements list = lib.getResult("busmi", Jsoup.parse(page));
		assertArrivals(list, "90 IN ARRIVO", "91 IN PARTENZA", "92 RICALCOLO", "93 5", "94 *", "95 RICALCOLO");
	}

	@Test
	public void turinPassagesAreMinutesFromNowAndPlannedWithoutTheStar() {
		BusListElements list = lib.getResult("busto", Jsoup.parse(LoopbackServer.turinPage("4 10:12*", "10 09:50")));
		assertArrivals(list, "4 12", "10 10");
		assertEquals(BusElement.INFOTIME_REALTIME, list.getInfoTime(0));
		assertEquals(BusElement.INFOTIME_PLANNED, list.getInfoTime(1));
		SystemClock.setCurrentTimeMillis(TEN_O_CLOCK + 13 * 3600 * 1000 + 50 * 60 * 1000);
		assertArrivals(lib.getResult("busto", Jsoup.parse(LoopbackServer.turinPage("7 00:05"))), "7 15");
	}

	@Test
	public void romeBandsTakeMinutesFromTheQuoteOrTheClock() {
		String page = "<div class=\"banda\">64: (3') Direz.: Termini</div>"
				+ "<div class=\"banda\">40: 10:20 Direz.: Borghesiana</div>"
				+ "<div class=\"banda\">8: (x') Direz.: Casaletto</div>";
		assertArrivals(lib.getResult("busrm", Jsoup.parse(page)), "64 3", "40 20", "8 IN PARTENZA");
	}

	@Test
	public void infoTravelFetchesAndParsesTheStopsPage() {
		server.arrivalsPage = LoopbackServer.turinPage("15 10:07*");
		BusListElements list = lib.getInfoTravel("busto", lib.getURL("busto", "1234"));
		assertEquals("[n=1234]", server.arrivalsQueries.toString());
		assertArrivals(list, "15 7");
	}

	@Test
	public void compoundDataReadsTheTrialDateAndTheMessagesAndKeepsThemOffline() {
		server.backendReply = COMPOUND_REPLY;
		lib.getIxbeVioCompoundData();
		Calendar trial = lib.getLastTrialDate();
		assertEquals(2021, trial.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, trial.get(Calendar.MONTH));
		assertEquals(15, trial.get(Calendar.DAY_OF_MONTH));
		BusListMessages messages = lib.getBusMessagesList();
		assertEquals("a\r\nb\r\n", messages.getAllMsgs());

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(lib.isConnectivityOn());
		server.backendReply = "[{\"y\":2030,\"m\":1,\"d\":1},\"[]\"]";
		lib.getIxbeVioCompoundData();
		assertSame(trial, lib.getLastTrialDate());
		assertSame(messages, lib.getBusMessagesList());
		assertEquals(1, server.backendBodies.size());
		assertNull(lib.getIxbeVioTrial("busto"));
		assertNull(lib.getInfoTravel("busto", lib.getURL("busto", "1")));
	}

	@Test
	public void compoundReplyOfOneElementGivesNoMessages() {
		server.backendReply = "[{\"y\":2021,\"m\":3,\"d\":15}]";
		lib.getIxbeVioCompoundData();
		assertEquals(0, lib.getBusMessagesList().lenSize());
	}

	@Test
	public void messagesAndTrialCallsReadTheirReplies() {
		server.backendReply = "[{\"msg\":\"x\"},{\"other\":1},{\"msg\":\"y\"}]";
		assertEquals("x\r\ny\r\n", lib.getIxbeVioMsgs("busto").getAllMsgs());
		assertEquals("bus_app=busto", server.backendBodies.get(0));

		server.backendReply = "[{\"y\":2022,\"m\":12,\"d\":1}]";
		Calendar trial = lib.getIxbeVioTrial("busto");
		assertEquals(Calendar.DECEMBER, trial.get(Calendar.MONTH));
		assertTrue(server.backendBodies.get(1).startsWith("json="));
	}

	@Test
	public void refreshIsDueWithNoSavedTimeOrAfterTheGap() {
		assertTrue(lib.isTimeToRefresh(null));
		Time saved = new Time();
		saved.setToNow();
		assertFalse(lib.isTimeToRefresh(saved));
		SystemClock.setCurrentTimeMillis(TEN_O_CLOCK + UtilityLibrary.REFRESH_GAP_TIME + UtilityLibrary.ONE_SECOND);
		assertTrue(lib.isTimeToRefresh(saved));
		assertEquals("10:00:06", lib.getTime());
	}

	@Test
	public void helpersForNumbersCharactersAndVersion() {
		assertTrue(lib.isNumeric("12"));
		assertTrue(lib.isNumeric("-1.5"));
		assertFalse(lib.isNumeric("IN ARRIVO"));
		assertEquals("b", lib.getChr("abc", 1));
		assertEquals("c", lib.getChr("abc", 2));
		assertEquals("", lib.getChr("abc", 3));
		assertEquals("", lib.getChr("abc", -1));
		assertEquals("", lib.getChr(null, 0));
		assertEquals("Busto v1.0", lib.getBusAppVersion(context));
	}
}
