package com.ixbevio.busto;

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

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the launcher that hosts the widget, under Robolectric, and prints what it shows.
 * Run by the README's command with -Dstop and -Dalias, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostExample {

	private static final int WIDGET_ID = 1;

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void hostTheWidget() {
		Application phone = RuntimeEnvironment.getApplication();
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		ComponentName provider = new ComponentName(phone, BusWidgetActivity.class);
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(phone));
		launcher.bindAppWidgetId(WIDGET_ID, provider);
		phone.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		shadowOf(Looper.getMainLooper()).idle();

		BusConfigureActivity configure = Robolectric.buildActivity(BusConfigureActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID))
				.setup().get();
		((EditText) configure.findViewById(R.id.edtTextBusStop)).setText(System.getProperty("stop", "1234"));
		((EditText) configure.findViewById(R.id.edtTextBusStopAlias)).setText(System.getProperty("alias", ""));
		configure.findViewById(R.id.btnSave).performClick();

		launcher.getViewFor(WIDGET_ID).findViewById(R.id.btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View widget = launcher.getViewFor(WIDGET_ID);
		System.out.println("\n=== Widget " + WIDGET_ID + " ===");
		System.out.println(text(widget, R.id.txtViewBusStopTitle) + " - " + text(widget, R.id.txtViewBusStopAlias));
		System.out.println("Linea " + text(widget, R.id.busArrival) + "  " + text(widget, R.id.busArrivalTime));
		System.out.print(text(widget, R.id.update));
		System.out.println(text(widget, R.id.txtVwMsg));
		System.out.println(text(widget, R.id.refreshTime) + "  " + text(widget, R.id.txtTrialDays));

		widget.findViewById(R.id.btn2).performClick();
		Intent configureIntent = shadowOf(phone).getNextStartedActivity();
		configure = Robolectric.buildActivity(BusConfigureActivity.class, configureIntent).setup().get();
		System.out.println("\n=== " + configure.getTitle() + " ===");
		System.out.println("Fermata: " + text(configure.getWindow().getDecorView(), R.id.edtTextBusStop));
		System.out.println("Nome:    " + text(configure.getWindow().getDecorView(), R.id.edtTextBusStopAlias) + "\n");
	}
}
