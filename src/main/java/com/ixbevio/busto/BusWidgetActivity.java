/*
 * Drives an Android home-screen widget that shows bus arrivals for a configured stop. onEnabled
 * and onUpdate first refresh the trial and message data from the utility library, then createUI
 * builds one RemoteViews per widget id. getURLData fetches the data and writes the stop, line and
 * arrival time into static fields, which createUI reads right after, so the fetch must come before
 * the text setters. Tapping the widget broadcasts ACTION_APPWIDGET_UPDATE back here: onReceive
 * shows a progress bar, then the superclass dispatches to onUpdate. All widget instances share
 * these static fields, and each loop iteration overwrites them.
 */
package com.ixbevio.busto;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.ixbevio.buslib.BusListElements;
import com.ixbevio.buslib.BusListMessages;
import com.ixbevio.buslib.UtilityLibrary;

import java.util.Calendar;

public class BusWidgetActivity extends AppWidgetProvider {
	public static final String ACTION_WIDGET_RECEIVER = "com.ixbevio.busto.ActionReceiverWidget";
	public static final String ACTION_WIDGET_CONFIGURE= "com.ixbevio.busto.ConfigureWidget";
	public static final String ACTION_WIDGET_REFRESH_CLICK = "com.ixbevio.busto.RefreshWidgetClick";

	static String risultato = "";
	/**
	 * These hold the "--" placeholders until the first successful fetch, and a failed fetch
	 * restores them.
	 */
	static String lineNumber = "--", strArrivalTime = "--", busStop = "", busStopAlias="--";
	private static UtilityLibrary uLib = null;
	/**
	 * Index of the next message to show; it advances once per widget drawn.
	 */
	private static int msgCounter = 0;
	private static Calendar trialDate = null;
	/**
	 * Stays false until getIxbeVioCompoundData finds a trial date that has not passed; while
	 * false, digits in the arrival text are masked.
	 */
	private static boolean isTrialValid = false;
	private static long trialDays = 0;
	private static BusListMessages busListMessages = null; 
	private static Time savedTime = null;

	public BusWidgetActivity() {
		super();
	}

	@Override
	public void onEnabled (Context context){
		int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, BusWidgetActivity.class));
		AppWidgetManager appMgrWidgetSystem = AppWidgetManager.getInstance(context);
		// onReceive creates uLib before super.onReceive dispatches here, so the null guard inside
		// this call passes.
		getIxbeVioCompoundData();
		BusWidgetActivity.createUI(context, appMgrWidgetSystem, allids );
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Created lazily once and then reused, because createUI and the helpers call uLib without
		// checking for null.
		if (BusWidgetActivity.uLib == null) 
			uLib = new UtilityLibrary(context);
		if (intent.getAction() != null){
			if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
				// For taps, this id comes from the extra that createUI puts on the click intent.
				int appWidgetIdx = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				// Show the progress bar while the widget is refreshed
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.activity_bus_widget);
				// The bar stays visible until createUI redraws the widget and sets it back to
				// GONE.
				remoteViews.setViewVisibility(R.id.progressBarUpdate, RelativeLayout.VISIBLE);
				AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIdx, remoteViews);
			}
		};
		super.onReceive(context, intent);
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		getIxbeVioCompoundData();
		BusWidgetActivity.createUI(context, appWidgetManager, appWidgetIds);
	}

	public static void createUI(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ){
		for (int appWidgetId : appWidgetIds) {
			Intent iBusWidget = new Intent(context, BusWidgetActivity.class);
			iBusWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			iBusWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			iBusWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            Intent iBusConfigure = new Intent(context, BusConfigureActivity.class);
            iBusConfigure.setAction(BusWidgetActivity.ACTION_WIDGET_CONFIGURE);
            iBusConfigure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            iBusConfigure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Using appWidgetId as the request code keeps each widget's PendingIntent distinct;
            // with flags 0, one shared request code would reuse the first intent and its extras.
            PendingIntent piBusWidget = PendingIntent.getBroadcast(context, appWidgetId, iBusWidget, 0);
            PendingIntent piBusConfigure = PendingIntent.getActivity(context, appWidgetId, iBusConfigure, 0);
			// Get the layout for the App Widget and fill it with the bus data
			risultato = getURLData(context, appWidgetId);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.activity_bus_widget);
			remoteViews.setTextViewText(R.id.update, risultato);
			remoteViews.setTextViewText(R.id.txtViewBusStopTitle, BusWidgetActivity.busStop);
			remoteViews.setTextViewText(R.id.txtViewBusStopAlias, BusWidgetActivity.busStopAlias);
			remoteViews.setTextViewText(R.id.busArrival, lineNumber);
			remoteViews.setTextViewText(R.id.busArrivalTime, strArrivalTime);
			remoteViews.setTextViewText(R.id.refreshTime, uLib.getTime());
			remoteViews.setTextViewText(R.id.txtVwMsg, getIxbeVioMsg());	
			// CONFIGURE MAIN BUTTON
            remoteViews.setOnClickPendingIntent(R.id.btn1, piBusWidget);
            remoteViews.setOnClickPendingIntent(R.id.btn2, piBusConfigure);
			remoteViews.setOnClickPendingIntent(R.id.LinearLayoutMasterContent, piBusWidget);
			remoteViews.setViewVisibility(R.id.progressBarUpdate, RelativeLayout.GONE);
            // getTrialDays reads the busStop value that getURLData just set for this widget.
            remoteViews.setTextViewText(R.id.txtTrialDays, getTrialDays());
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	private static String getBusStop(BusPreferences busPref){
		String resCode = null;
		resCode = busPref.getBusStop();
		// An unconfigured stop becomes the tap prompt, and getTrialDays compares against this
		// exact text to leave the trial label empty.
		if ("".equals(resCode)) resCode = "Tocca per Aggiornare";
		return resCode;			
	};

	private static String getURLData(Context context, int appWidgetId){
		String resCode = BusWidgetActivity.risultato;
		BusPreferences busPref = new BusPreferences(context, appWidgetId);
        BusWidgetActivity.busStop = getBusStop(busPref);
        BusWidgetActivity.busStopAlias = busPref.getBusStopAliasOnMain();
		String link = uLib.getURL("busto", busStop);
		resCode = getLinesToString(link);
		BusWidgetActivity.savedTime = getTouchTime();

		return resCode;
	};

	private static String getLinesToString(String url){
		String resString = "";
		BusListElements busList = uLib.getInfoTravel("busto", url);
		try {
			if (busList != null && busList.isValued()){
				resString = busList.getSortedText(1, 4);
				BusWidgetActivity.lineNumber = busList.getBusLine(0);
				BusWidgetActivity.strArrivalTime = busList.getArrivalBusLine(0);

				// A numeric value such as "5" becomes "5 MIN", and a non-numeric status is kept as
				// it is.
				BusWidgetActivity.strArrivalTime = (uLib.isNumeric(BusWidgetActivity.strArrivalTime) ? BusWidgetActivity.strArrivalTime+" MIN" : BusWidgetActivity.strArrivalTime);
				// Check of Trial Version
				if (!BusWidgetActivity.isTrialValid) {
					// Outside the trial, every digit becomes '#' (for example "Linea 12" becomes
					// "Linea ##"), and a notice line is appended.
					resString = new StringBuilder(resString.replaceAll("[0-9]","#")).append("(#) VISIBILE NELLA VER. PRO").append("\n").toString();
				};
			}else{
				resString = "Nessun Dato Valido Ricevuto\nRiprova tra qualche secondo";
				BusWidgetActivity.lineNumber = "--";
				BusWidgetActivity.strArrivalTime = "--";
			};
		} catch (Exception e) {
			// On an exception the line and time are reset, just as for an empty result, but the
			// text asks for a tap instead of a retry.
			resString = "Nessun Dato Valido Ricevuto\nTocca per Aggiornare";
            BusWidgetActivity.lineNumber = "--";
            BusWidgetActivity.strArrivalTime = "--";
			e.printStackTrace();
		};
		return resString;
	};

	// receives the data
	private static void getIxbeVioCompoundData(){
		if (BusWidgetActivity.uLib != null) {
			uLib.getIxbeVioCompoundData();
			BusWidgetActivity.trialDate = uLib.getLastTrialDate();
			// Without a trial date, isTrialValid and trialDays keep their previous values.
			if (BusWidgetActivity.trialDate != null){ 
				Calendar currentDate = Calendar.getInstance();
				// The trial counts as valid up to and including the exact expiry instant.
				BusWidgetActivity.isTrialValid = (currentDate.getTimeInMillis() <= BusWidgetActivity.trialDate.getTimeInMillis());
				// The remaining time is in milliseconds, so after expiry the value passed here is
				// negative.
				BusWidgetActivity.trialDays = BusWidgetActivity.getDays(BusWidgetActivity.trialDate.getTimeInMillis() - currentDate.getTimeInMillis());
			};
			BusWidgetActivity.busListMessages = uLib.getBusMessagesList();
		};
	};

	private static long getDays(long value){
		long resCode = -1;
		// Integer division truncates toward zero: 129,600,000 ms (1.5 days) gives 1, and
		// -43,200,000 ms (minus half a day) gives 0.
		try{
			//Days = ((x - y) / 86400000)
			resCode = value / (24*3600*1000);
		}catch (Exception e) {};
		return resCode;     
	};

	private static String getTrialDays(){
		String resCode = "";
		if (! busStop.equalsIgnoreCase("Tocca per Aggiornare")) {
			// A remaining time under one full day gives 0 and falls into this branch.
			if (BusWidgetActivity.trialDays <= 0) {
				resCode = "VERSIONE FREE SCADUTA";
			}else {
				resCode = "VERSIONE FREE X "+String.valueOf(BusWidgetActivity.trialDays)+"gg";
			};
		}
		return resCode;
	};

	// cycles through the received messages, one per update
	private static String getIxbeVioMsg(){
		String resCode = "--";
		if (BusWidgetActivity.busListMessages != null) {
			// The counter wraps to 0 at the list size, so with three messages successive updates
			// show 0, 1, 2, 0.
			if (BusWidgetActivity.msgCounter >= BusWidgetActivity.busListMessages.lenSize()) BusWidgetActivity.msgCounter = 0;
			resCode = BusWidgetActivity.busListMessages.getIdxMsg(BusWidgetActivity.msgCounter);
			BusWidgetActivity.msgCounter++;
		};
		return resCode;
	};

	private static Time getTouchTime(){
		// setToNow fills the Time with the current moment in its default timezone.
		Time mTime = new Time();
		mTime.setToNow();
		return mTime;
	};

}
