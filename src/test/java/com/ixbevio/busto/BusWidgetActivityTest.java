package com.ixbevio.busto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbevio.buslib.LoopbackServer;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BusWidgetActivityTest {

	private static final int WIDGET_ID = 3;
	private static final String ENDED_TRIAL = "[{\"y\":2020,\"m\":1,\"d\":31},\"[{\\\"msg\\\":\\\"uno\\\"},{\\\"msg\\\":\\\"due\\\"}]\"]";
	private Application app;
	private ShadowAppWidgetManager widgets;
	private LoopbackServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SystemClock.setCurrentTimeMillis(LocalDateTime.of(2026, 12, 12, 10, 0)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.bindAppWidgetId(WIDGET_ID, new ComponentName(app, BusWidgetActivity.class));
		server = new LoopbackServer();
		server.backendReply = ENDED_TRIAL;
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void update() {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, BusWidgetActivity.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) widgets.getViewFor(WIDGET_ID).findViewById(id)).getText().toString();
	}

	private void saveStop(String stop, String alias) {
		BusPreferences prefs = new BusPreferences(app, WIDGET_ID);
		prefs.setBusStop(stop);
		prefs.setBusStopAlias(alias);
	}

	/** Opens the configure screen with the given intent, types the stop and presses Save. */
	private void saveFromConfigureScreen(Intent intent, String stop) {
		BusConfigureActivity configure = Robolectric.buildActivity(BusConfigureActivity.class, intent).setup().get();
		((EditText) configure.findViewById(R.id.edtTextBusStop)).setText(stop);
		configure.findViewById(R.id.btnSave).performClick();
	}

	private void tap(int id) {
		widgets.getViewFor(WIDGET_ID).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateAsksTheBackendAndDrawsTheStopAndItsFirstArrival() {
		saveStop("1234", "Casa");
		server.arrivalsPage = LoopbackServer.turinPage("4 10:12*", "10 10:03", "15 10:20*");
		int[] progressDuringFetch = {-1};
		server.onArrivalsRequest = () -> progressDuringFetch[0] =
				widgets.getViewFor(WIDGET_ID).findViewById(R.id.progressBarUpdate).getVisibility();
		update();

		assertEquals("[n=1234]", server.arrivalsQueries.toString());
		assertTrue(server.backendBodies.get(0).startsWith("json="));
		assertEquals(View.VISIBLE, progressDuringFetch[0]);
		assertEquals(View.GONE, widgets.getViewFor(WIDGET_ID).findViewById(R.id.progressBarUpdate).getVisibility());
		assertEquals("1234", text(R.id.txtViewBusStopTitle));
		assertEquals("Casa", text(R.id.txtViewBusStopAlias));
		assertEquals("10", text(R.id.busArrival));
		assertEquals("3 MIN", text(R.id.busArrivalTime));
		assertEquals("10:00:00", text(R.id.refreshTime));
	}

	@Test
	public void endedTrialMasksTheLaterArrivals() {
		saveStop("1234", "Casa");
		server.arrivalsPage = LoopbackServer.turinPage("4 10:12*", "10 10:03", "15 10:20*", "4 10:30");
		update();

		assertEquals("Linea #\t\t\t## MIN\nLinea ##\t\t\t## MIN\nLinea #\t\t\t## MIN (*)\n"
				+ "(#) VISIBILE NELLA VER. PRO\n", text(R.id.update));
		assertEquals("VERSIONE FREE SCADUTA", text(R.id.txtTrialDays));
	}

	@Test
	public void eachUpdateShowsTheNextMessage() {
		saveStop("1234", "Casa");
		update();
		String first = text(R.id.txtVwMsg);
		update();
		String second = text(R.id.txtVwMsg);
		assertTrue(first.equals("uno") && second.equals("due") || first.equals("due") && second.equals("uno"));
	}

	@Test
	public void emptyStopSavedFromTheConfigureScreenShowsTouchToUpdate() {
		saveFromConfigureScreen(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID), "");
		update();

		assertEquals("Tocca per Aggiornare", text(R.id.txtViewBusStopTitle));
		assertEquals("", text(R.id.txtTrialDays));
	}

	@Test
	public void pageWithoutPassagesShowsNoValidData() {
		saveStop("1234", "Casa");
		update();

		assertEquals("Nessun Dato Valido Ricevuto\nRiprova tra qualche secondo", text(R.id.update));
		assertEquals("--", text(R.id.busArrival));
		assertEquals("--", text(R.id.busArrivalTime));
	}

	@Test
	public void refreshButtonAndBodyUpdateTheWidget() {
		saveStop("1234", "Casa");
		update();
		server.arrivalsPage = LoopbackServer.turinPage("8 10:05*");
		tap(R.id.btn1);
		assertEquals("5 MIN", text(R.id.busArrivalTime));
		server.arrivalsPage = LoopbackServer.turinPage("8 10:09*");
		tap(R.id.LinearLayoutMasterContent);
		assertEquals("9 MIN", text(R.id.busArrivalTime));
	}

	@Test
	public void configureButtonOpensTheScreenWhoseSaveRedrawsTheWidget() {
		saveStop("1234", "Casa");
		update();
		tap(R.id.btn2);
		saveFromConfigureScreen(shadowOf(app).getNextStartedActivity(), "987");

		assertEquals("n=987", server.arrivalsQueries.get(server.arrivalsQueries.size() - 1));
		assertEquals("987", text(R.id.txtViewBusStopTitle));
	}
}
