/*
 * Reads and writes one widget's bus stop and alias in a SharedPreferences file named after the
 * widget id, and keeps an app-wide instance counter in a separate file. Each getter reopens the
 * file and also copies the value into static fields, so those fields hold whatever the latest read
 * or write from any instance produced. The context is static as well, so creating a new
 * BusPreferences replaces the context for every existing instance.
 */
package com.ixbevio.busto;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public class BusPreferences {
	
	private static Context ctx;
	private static String busStop = "";
	private static String busStopAlias = "";
	private int appWidgetId; 
	public static final String PREFERENCE_BUS_STOP_KEY = "com.ixbevio.busto.BUS_STOP";
	public static final String PREFERENCE_BUS_STOP_ALIAS_KEY = "com.ixbevio.busto.BUS_STOP_ALIAS";
	public static final String PREFERENCE_APP_KEY = "com.ixbevio.busto.BUSTO";
	public static final String PREFERENCE_APP_INSTANCE_KEY = "com.ixbevio.busto.INSTANCE";
	
	public BusPreferences(Context cx, int appWidgId) {
		this.ctx = cx;
		this.appWidgetId = appWidgId;
	}
	
	public BusPreferences(Context cx, ComponentName provider) {
		this.ctx = cx;
		// Keying by the provider's hashCode gives one preference file per provider component, not
		// one per widget.
		this.appWidgetId = provider.hashCode();
	}
	
	private String getAppKey() {
		// The file name is the app key, a dot and the id, so id 7 gives
		// "com.ixbevio.busto.BUSTO.7".
		return PREFERENCE_APP_KEY + "." + String.valueOf(appWidgetId);
	}
	
	public String getBusStop() {
        SharedPreferences prefs = ctx.getSharedPreferences(
        		getAppKey(), Context.MODE_PRIVATE);
        busStop = prefs.getString(PREFERENCE_BUS_STOP_KEY, "");
		return busStop;
	}
	
	public void setBusStop(String busString) {
        SharedPreferences prefs = ctx.getSharedPreferences(
        		getAppKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // commit writes synchronously, so the value is stored before the method returns.
        edit.putString(PREFERENCE_BUS_STOP_KEY, busString).commit();
        edit.commit();
		busStop = busString;
	}

	public String getBusStopAlias() {
        SharedPreferences prefs = ctx.getSharedPreferences(
        		getAppKey(), Context.MODE_PRIVATE);
        busStopAlias = prefs.getString(PREFERENCE_BUS_STOP_ALIAS_KEY, "");
        // A missing or empty alias yields the label_bus_stop_alias resource text. A stored value
        // equal to that text yields "--", and any other stored value is returned unchanged.
        if ("".equals(busStopAlias)) {
        	busStopAlias = ctx.getResources().getString(R.string.label_bus_stop_alias);
        } else {
        	busStopAlias = ctx.getResources().getString(R.string.label_bus_stop_alias).equals(busStopAlias) ? "--" : busStopAlias;
        }
		return busStopAlias;
	}
	
	/**
	 * Unlike getBusStopAlias, this returns the raw stored alias, falling back to "--" only when
	 * the key is absent.
	 */
	public String getBusStopAliasOnMain() {
        SharedPreferences prefs = ctx.getSharedPreferences(
        		getAppKey(), Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCE_BUS_STOP_ALIAS_KEY, "--");
	}
	
	public void setBusStopAlias(String busString) {
        SharedPreferences prefs = ctx.getSharedPreferences(
        		getAppKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_BUS_STOP_ALIAS_KEY, busString).commit();
        edit.commit();
		busStopAlias = busString;
	}

	public boolean isSingleInstance() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_APP_KEY, Context.MODE_PRIVATE);
        // A missing counter defaults to 1, which reads as false. The method returns true only when
        // the counter is 0 or below, so after a single setInstance on an empty file (0+1=1) it
        // returns false.
        int _instance = prefs.getInt(PREFERENCE_APP_INSTANCE_KEY, 1) ;
        return (_instance < 1 ? true : false);
	}
	
	public int getInstance() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_APP_KEY, Context.MODE_PRIVATE);
        // Returns -1 when the counter has never been written.
        return prefs.getInt(PREFERENCE_APP_INSTANCE_KEY, -1);
	}

	public void setInstance() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_APP_KEY, Context.MODE_PRIVATE);
        // The count starts from 0 when absent, so the first call stores 1.
        int _instance = prefs.getInt(PREFERENCE_APP_INSTANCE_KEY, 0) + 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_APP_INSTANCE_KEY, _instance);
        edit.commit();
	}

	public void unsetInstance() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_APP_KEY, Context.MODE_PRIVATE);
        // The count starts from 0 when absent, so a call before any setInstance stores -1.
        int _instance = prefs.getInt(PREFERENCE_APP_INSTANCE_KEY, 0) - 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_APP_INSTANCE_KEY, _instance);
        edit.commit();
	}
}
