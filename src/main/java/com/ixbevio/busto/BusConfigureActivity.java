/*
 * Lets the user set a bus stop code and an alias for one home-screen widget, and offers sharing
 * the app as text. onCreate reads the widget id from the launch intent, presets a cancel result,
 * loads the saved values through BusPreferences keyed by that id, and wires up the click handlers.
 * Saving writes both values, calls BusWidgetActivity.createUI when widget ids are present, returns
 * RESULT_OK with the id and closes the screen.
 */
package com.ixbevio.busto;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;

public class BusConfigureActivity extends Activity {
	
	private int appWidgetId;
	private int[] appWidgetIds;
	/**
	 * The activity itself, passed wherever a Context is needed.
	 */
	private Context self = this;
	Button btnSave;
	ImageButton btnShare;
	EditText edtTextBusStop;
	EditText edtTextBusStopAlias;
	ImageView imgViewIxbeVioLogo;
	TextView txtViewLabelShare;
	private BusPreferences busPref;
	private com.google.ads.AdView adView;
	public static final String PREFERENCE_BUS_STOP_KEY = "com.ixbevio.busto.BUS_STOP";
	public static final String PREFERENCE_BUS_STOP_ALIAS_KEY = "com.ixbevio.busto.BUS_STOP_ALIAS";
	public static final String PREFERENCE_APP_KEY = "com.ixbevio.busto.BUSTO";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Find the widget id from the intent. 
		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		// If the intent carries no widget id, appWidgetId becomes INVALID_APPWIDGET_ID, and saving
		// then skips the widget refresh.
		appWidgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 
				AppWidgetManager.INVALID_APPWIDGET_ID);
        appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // The result is set to RESULT_CANCELED up front, so leaving without saving, for example
        // with the back button, reports a cancel. That result carries an update action and the id
        // array.
        Intent cancelResultValue = new Intent();
        cancelResultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        setResult(RESULT_CANCELED, cancelResultValue);
				
		setContentView(R.layout.configure_bus_widget);
		// The title is the app name followed by " v" and the package version name, and it is empty
		// if the package lookup fails.
		setTitle(getBusAppVersion());
		
		adMobProgrammatically();
		
        //Caricamento Ad
        adView = this.findViewById(R.id.adView);
        // Builds a default ad request for the layout's ad view; onDestroy releases that view.
        AdRequest arq = new AdRequest();
        adView.loadAd(arq);
		
		// Preferences are scoped to this widget id, so each widget keeps its own stop and alias.
		busPref = new BusPreferences(self, appWidgetId);
		edtTextBusStop = findViewById(R.id.edtTextBusStop);
		edtTextBusStop.setText(busPref.getBusStop());
		edtTextBusStopAlias = findViewById(R.id.edtTextBusStopAlias);
		// When no alias is stored, the field shows the alias label resource text. A stored value
		// equal to that label shows as "--".
		edtTextBusStopAlias.setText(busPref.getBusStopAlias());

        btnSave = findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveClick();
			}
		});

        // The share button, the logo and the share label all open the same share chooser.
        btnShare = findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareApp();
			}
		});

        imgViewIxbeVioLogo = findViewById(R.id.imgViewIxbeVioLogo);
        imgViewIxbeVioLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareApp();
			}
		});

        txtViewLabelShare = findViewById(R.id.txtViewLabelShare);
        txtViewLabelShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareApp();
			}
		});
	}
	
	private void saveClick() {
		busPref.setBusStop(edtTextBusStop.getText().toString());
		busPref.setBusStopAlias(edtTextBusStopAlias.getText().toString());
        if (self != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(self);
            // The widget refresh needs a non-null id array and a valid single id; otherwise only
            // the preferences are written.
            if (appWidgetManager != null && appWidgetIds != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                BusWidgetActivity.createUI(self, appWidgetManager, appWidgetIds);
            }
        }
		// RESULT_OK with EXTRA_APPWIDGET_ID tells the widget host the configuration succeeded, and
		// finish then closes the screen.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
	    finish();
	}

	private void shareApp() {
	    String subjectShareTxt = "App Android Busto Light";
	    String contentShareTxt = "Ciao, sto usando il Widget Android Busto Light che mi dice i tempi di attesa dei Bus alle pensiline GTT.\n" + 
	    						 "Provalo anche tu! Scaricalo Gratis \n" +
	    						 "https://play.google.com/store/apps/details?id=com.ixbevio.busto";
        // Sends plain text with a subject and body through the system chooser, so the user picks
        // the target app.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectShareTxt);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentShareTxt);
        startActivity(Intent.createChooser(shareIntent, "Share using"));

		return;
	}

	
	private void adMobProgrammatically() {
	}
	
	@Override
	public void onDestroy() {
		// adView is null if onCreate ended before the ad view lookup. Destroying it releases the
		// ad view before the activity goes away.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	private String getBusAppVersion() {
		String resCode = "";
		try {
			// app_name is looked up by name at runtime. NameNotFoundException is only logged,
			// which leaves the title empty.
			String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			resCode = getResources().getString(getResources().getIdentifier("app_name", "string", getPackageName())) + " v" + versionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		return resCode;
	}
}
