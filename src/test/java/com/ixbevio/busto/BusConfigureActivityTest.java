package com.ixbevio.busto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BusConfigureActivityTest {

	private static final int WIDGET_ID = 7;

	/** Opens the screen as the host does for a new widget: EXTRA_APPWIDGET_ID alone. */
	private ActivityController<BusConfigureActivity> open() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
		return Robolectric.buildActivity(BusConfigureActivity.class, intent).setup();
	}

	@Test
	public void showsStoredStopAndSaveReturnsOkWithTheWidgetId() {
		new BusPreferences(RuntimeEnvironment.getApplication(), WIDGET_ID).setBusStop("1234");
		BusConfigureActivity activity = open().get();
		EditText stop = activity.findViewById(R.id.edtTextBusStop);
		EditText alias = activity.findViewById(R.id.edtTextBusStopAlias);
		assertEquals("1234", stop.getText().toString());
		assertEquals("Nome Fermata", alias.getText().toString());
		assertEquals("Busto Light v1.0", activity.getTitle().toString());
		assertTrue(activity.findViewById(R.id.adView) instanceof com.google.ads.AdView);

		stop.setText("5678");
		alias.setText("Casa");
		activity.findViewById(R.id.btnSave).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		BusPreferences saved = new BusPreferences(activity, WIDGET_ID);
		assertEquals("5678", saved.getBusStop());
		assertEquals("Casa", saved.getBusStopAlias());
	}

	@Test
	public void leavingWithoutSaveReturnsCancelled() {
		ActivityController<BusConfigureActivity> controller = open();
		controller.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void shareOpensAChooserWithTheShareText() {
		BusConfigureActivity activity = open().get();
		for (int id : new int[] {R.id.btnShare, R.id.imgViewIxbeVioLogo, R.id.txtViewLabelShare}) {
			activity.findViewById(id).performClick();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Busto Light"));
		}
	}
}
