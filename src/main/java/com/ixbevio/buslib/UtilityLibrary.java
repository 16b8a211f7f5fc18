/*
 * Fetches bus arrival times for several city apps by downloading stop pages with Jsoup and turning
 * their HTML into BusListElements, and exchanges device details, trial dates and messages with a
 * remote service through JSON POSTs. For arrivals, getURL builds a stop query from an app key,
 * getInfoTravel (or the InfoTravel thread) downloads it, and getResult sends the page to a per-app
 * parser that adds a line, a timing text and a minute value for each bus. Device, account and
 * package details are packed into a JSON array and posted; getIxbeVioCompoundData must run before
 * getLastTrialDate and getBusMessagesList, which otherwise return null. Every network call first
 * checks isConnectivityOn, and IO failures are printed and turned into empty or null results.
 */
package com.ixbevio.buslib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UtilityLibrary {

	
	/**
	 * Background download of one stop page. The URL is fixed in the constructor, and run() stores
	 * the parsed list in mBusList, which stays null when offline or on an IO error; read it only
	 * after the thread has finished.
	 */
	private class InfoTravel extends Thread {

		private String resCode="";
		
		private String mURL;
		private String mParam;
		private String mApp;
		
		public BusListElements mBusList;

		public InfoTravel(String aApp, String aParam) {
			mApp = aApp;
			mParam = aParam;
			// getURL switches on getBusApp, so an app key that matches no constant gives a null
			// switch value and throws NullPointerException here, at construction time.
			mURL = getURL(aApp,aParam);
		}
		
		public void run() {
			Document doc;
			try {
				if (isConnectivityOn()) {
					doc = Jsoup.connect(mURL).get();

					mBusList = getResult(mApp,doc);
				}
				}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Background fetch of the message endpoint whose body is parsed as HTML; the text of each
	 * element carrying a busmsg attribute becomes one message, in document order.
	 */
	private class Messaging extends Thread {

		private String resCode="";
		
		private String mStr;
		
		public BusListMessages mBusListMessages;

		public Messaging(String aStr) {
			mStr = aStr;
			mBusListMessages = new BusListMessages();
		}
		
		public void run() {
			Document doc;
			resCode = getIxbeVioMsg(mStr);

			doc = Jsoup.parse(resCode);
			Elements ele = doc.select("[busmsg]");
			// Elements.hasText is true if any selected element has text, so a page whose busmsg
			// elements are all empty adds nothing.
			if (ele.hasText()) {
		    	for (Element msg : ele) {
		    		mBusListMessages.addBusMsg(msg.text());
		    		
		    	}
			}
		}
	}
	
	/**
	 * Background POST of mStr to mURL; the first table cell of the reply is kept in resCode, or ""
	 * when offline or on failure.
	 */
	private class Logging extends Thread {

		private String resCode="";
		
		private String mStr;
		private String mURL;
		
		
		public Logging(String aStr,String aURL) {
			mStr = aStr;
			mURL = aURL;
		}
		
		public void run() {
			resCode = getLogging(mStr,mURL);
		}
	}

	/** Type definition */
	public static enum BUS_APPS {
		/**
		 * getBusApp maps each of the six app strings below to one of these values, ignoring case.
		 */
		BUSMI_, BUSTO_, BUSRM_, BUSGE_, BUSFI_, BUSBO_
	};

	/**
	 * The last two fields are written only by getIxbeVioCompoundData and stay null until it has
	 * succeeded once.
	 */
	private Context ctx;
	private TelephonyManager mTelManager;
	private BusListMessages busListMessages;
	private Calendar compoundTrialDate;
	

	/** Static constant variables
	 * */
	
	public static final String IT_STR_RETRY = "Riprova tra qualche secondo";
	public static final String IT_STR_NOVALID = "Nessun Dato Valido Ricevuto";
	public static final String IT_STR_TOUCH = "Tocca per Aggiornare";
	/**
	 * Minimum gap used by isTimeToRefresh, 5000 ms.
	 */
	public static final long REFRESH_GAP_TIME = 5 * 1000L;
	public static final long ONE_SECOND = 1000L;
	public static final String BUSMI_APP = "busmi";
	public static final String BUSTO_APP = "busto";
	public static final String BUSRM_APP = "busrm";
	public static final String BUSGE_APP = "busge";
	public static final String BUSFI_APP = "busfi";
	public static final String BUSBO_APP = "busbo";
	public static final String IT_STR_TRIAL_LABEL = "VERSIONE FREE ";
	public static final String IT_STR_TRIAL_EXPRD = "VERSIONE FREE SCADUTA";
	public static final String IT_STR_TRIAL_FOR = "VERSIONE FREE X ";
	public static final String IT_STR_NOT_VISIBLE = "(#) VISIBILE NELLA VER. PRO";
	

	/** Remote function names and connection settings
	 * */
	private final String BUSMSG_FUNC = "bmsg";
	private final String BUSTRI_FUNC = "btri";
	private final String BUSCOM_FUNC = "bcom";
	/**
	 * Number of trailing package-name characters taken as the app key by getBusAppFromPackage.
	 */
	private final int BUS_LEN_APPNAME = 5;
	/**
	 * 120000 ms, applied to the POSTs and to getInfoTravel but not to the InfoTravel thread.
	 */
	private final int TIMEOUT_CONNECTION = 120 * 1000;
	
	
	public UtilityLibrary(Context cx) {
		ctx = cx;
		
		initObj();
	}
	
	public void releaseObj() {
	}
	
	private void initObj() {
	
	}
	
	/**
	 * The telephony device id is passed through getMyCry, which throws NullPointerException if the
	 * id is null.
	 */
	private String getDeviceId() {
		mTelManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return getMyCry(mTelManager.getDeviceId());
	}
	
	/**
	 * When the model already starts with the manufacturer, the manufacturer is not repeated; the
	 * check is case-sensitive. For example, "acme" with "x1" gives "Acme X1", while "Acme" with
	 * "Acme X1" gives "Acme X1".
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + capitalize(model);
	    }
	}
	
	/**
	 * Only the first character is upper-cased, so "busmi" becomes "Busmi"; null or empty input
	 * gives "".
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 
	
	/**
	 * Uses the name of the first registered account. Any exception, including an empty account
	 * array, falls back to the device id.
	 */
	private String getUserName() {
	    String resCode;
		AccountManager accManager = AccountManager.get(ctx);
		try {
	        Account account = accManager.getAccounts()[0];
	        resCode = account.name;
		} catch (Exception e) {
			resCode = getMyCry(getDeviceId());
		}
        return resCode;
	}
	
	private String getPackageName() {
	    return ctx.getPackageName();
	}
	
	/**
	 * Gives the package versionCode, or 0 when the package lookup fails.
	 */
	private int getAppVer() {
	    int resCode=0;
	    try {
	    	PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	    	resCode = pInfo.versionCode;
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return resCode;
	}
	
	private String getOSVerName() {
	    return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Appends 24 spaces and cuts to aLen, so aLen may be at most the input length plus 24; a
	 * longer or negative aLen throws StringIndexOutOfBoundsException.
	 */
	private String padRight(String aStr,int aLen) {
	    String resCode = aStr + "                        ";
	    return resCode.substring(0,aLen);
	}
	
	public boolean isNumeric(String str)
	{
	  // The digits before the point may be empty, so ".5", "+" and even "" match, while "5." does
	  // not; null input throws.
	  return str.matches("[+-]?\\d*(\\.\\d+)?");
	}
	
	/**
	 * Returns the one-character string at aPos, or "" when aPos is outside the string or aStr is
	 * null. For example, getChr("abc", 2) gives "c" and getChr("abc", 3) gives "".
	 */
	public String getChr(String aStr,int aPos) {
		String resCode = "";
		try {
			if (aPos > aStr.length()-1 || aPos < 0) {
				// Position argument is invalid
			}
			else {
				if (aPos == aStr.length()-1)
					resCode = aStr.substring(aPos);
				else
					resCode = aStr.substring(aPos,aPos+1);
			}
		}
		catch (Exception e) {
			
		}
	    return resCode;
	}
	
	/**
	 * Builds a one-element JSON array holding the device, account, package, version and OS fields,
	 * with the numeric counters fixed at 0; any exception leaves the result "".
	 */
	private String getJSONBusTrl() {
		String resCode="";
        JSONObject mJsonObject = new JSONObject();
    	JSONArray mJsonArray = new JSONArray();
    	
    	try {
			mJsonObject.put("dimo", getDeviceId());
			mJsonObject.put("duso", getUserName());
			mJsonObject.put("dapo", getPackageName());
			mJsonObject.put("davo", getAppVer());
			mJsonObject.put("dosv", getOSVerName());
			mJsonObject.put("dunu", 0);
			mJsonObject.put("duti", 0);
			mJsonObject.put("sonu", 0);
			mJsonObject.put("soki", "");
			mJsonObject.put("so_x", getDeviceName());
			mJsonArray.put(mJsonObject);
	    	resCode = mJsonArray.toString();
    	} catch (Exception e) {
		}
    	
    	return resCode;
	}
	
	/**
	 * Same object as getJSONBusTrl plus a bus_app field taken from the package name.
	 */
	private String getJSONCompoundData() {
		String resCode="";
        JSONObject mJsonObject = new JSONObject();
    	JSONArray mJsonArray = new JSONArray();
    	
    	try {
			mJsonObject.put("dimo", getDeviceId());
			mJsonObject.put("duso", getUserName());
			mJsonObject.put("dapo", getPackageName());
			mJsonObject.put("davo", getAppVer());
			mJsonObject.put("dosv", getOSVerName());
			mJsonObject.put("dunu", 0);
			mJsonObject.put("duti", 0);
			mJsonObject.put("sonu", 0);
			mJsonObject.put("soki", "");
			mJsonObject.put("so_x", getDeviceName());
			mJsonObject.put("bus_app", getBusAppFromPackage());
			mJsonArray.put(mJsonObject);
	    	resCode = mJsonArray.toString();
    	} catch (Exception e) {
		}
    	
    	return resCode;
	}
	
	/**
	 * Takes the last five characters of the package name; a package name shorter than five
	 * characters throws StringIndexOutOfBoundsException.
	 */
	private String getBusAppFromPackage() {
		String resCode;
		String strPackage = getPackageName();
		int posStrAppName = strPackage.length() - this.BUS_LEN_APPNAME;
		resCode = strPackage.substring(posStrAppName);
		return resCode;
	}
	
	private String getValue() {
		return "PLACEHOLDER_AES_KEY_32_BYTES_XXX";
	}
	
	/**
	 * The UTF-8 bytes of getValue become the AES key in getCry; AES accepts only 16, 24 or 32 key
	 * bytes, so any other length fails in init with InvalidKeyException.
	 */
	private byte[] getByteValue() {
		byte[] resCode = null;
		try {
			resCode = getValue().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return resCode;
	}
	/**
	 * A string holding a number from 0 to 9 selects one character of the fixed table through
	 * getChr; other numbers give "", and non-numeric input keeps "_".
	 */
	private String getIdxChar(String aChar) {
		String resCode = "_";
		int idxValue;
		
		try {
			idxValue = Integer.valueOf(aChar);
			resCode = getChr("akrbtvdsch",idxValue);
		} catch (Exception e) {
			
		}
		return resCode;
	}
	
	/**
	 * A null value throws NullPointerException when its length is read.
	 */
	private String getMyCry(String aValue) {
		String oldChar;
		String resCode = aValue;

		int lenStr = aValue.length();
		// Only values of 1 to 15 characters take this branch; empty and longer values are returned
		// as given.
		if (lenStr > 0 && lenStr <= 15) {
			oldChar = getChr(aValue,3);
			resCode.replace(oldChar, getIdxChar(oldChar));
		}
		
		return resCode;
	}
	
	/**
	 * Encrypts the UTF-8 bytes with AES in ECB mode with PKCS5 padding, so the output is padded to
	 * the next multiple of 16 bytes: 10 input bytes give 16, and 16 give 32. On any of the caught
	 * failures the result stays "".
	 */
	private String getCry(String aValue) {
		String resCode = "";
		try {
		    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		    SecretKeySpec key = new SecretKeySpec(getByteValue(), "AES");
	
		    aes.init(Cipher.ENCRYPT_MODE, key);
		    byte[] ciphertext = aes.doFinal(aValue.getBytes("UTF8"));
		    
		    resCode = new String(ciphertext);
		    
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (NoSuchPaddingException e) {
		    e.printStackTrace();
		} catch (InvalidKeyException e) {
		    e.printStackTrace();
		}catch (IllegalBlockSizeException e) {
		    e.printStackTrace();
		} catch (BadPaddingException e) {
		    e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		}
		
		return resCode;
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active; the resulting
	 * NullPointerException is caught, so that case reports false.
	 */
	public boolean isConnectivityOn() {
		boolean resCode=false;
		try {
			ConnectivityManager cm =
			        (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			resCode = activeNetwork.isConnectedOrConnecting();
		}
		catch (Exception e) {
			
		}
		return resCode;
	}
	
	/**
	 * POSTs aStr as the json form field and returns the text of the first td in the reply; the
	 * result is "" when offline, on IO failure, or when the reply has no table cell.
	 */
	private String getLogging(String aStr,String aURL) {

		String resCode="";

		Connection.Response res;
		Document doc;

    	try {
    		if (isConnectivityOn()) {
	    		res = Jsoup.connect(aURL)
	    		.data("json", aStr)
	    		.method(Connection.Method.POST)
	    		.timeout(TIMEOUT_CONNECTION)
	    		.execute();
	
				doc = res.parse();
				Elements ele = doc.select("td");
	
				if (!ele.isEmpty()) {
					resCode = ele.get(0).text();
				}
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resCode;
	}
	
	/**
	 * Expects the body to be a JSON array of objects with a msg field. An entry without msg is
	 * skipped on its own, while a body that is not a JSON array, including "" when offline, yields
	 * an empty list.
	 */
	public BusListMessages getIxbeVioMsgs(String aBusMsg) {
		BusListMessages mBusListMessages = new BusListMessages();
		
		JSONArray jArray;
		String resCode;
		
		resCode = getIxbeVioMsg(aBusMsg);
		try {
			jArray = new JSONArray(resCode);
			for (int i=0; i < jArray.length(); i++) {
			    try {
			        String oneObjectsItem = jArray.getJSONObject(i).getString("msg");
			        
			        mBusListMessages.addBusMsg(oneObjectsItem);

			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
			}
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return mBusListMessages;
	}
	
	/**
	 * POSTs the app key as the bus_app field to the message script and returns the raw body, or ""
	 * when offline or on IO failure.
	 */
	private String getIxbeVioMsg(String aBusMsg) {

		String resCode="";
		Connection.Response res;
    	
    	try {
    		if (isConnectivityOn()) {
    			
	    		res = Jsoup.connect(getIxbeVioRootURL(this.BUSMSG_FUNC))
	    		.data("bus_app", aBusMsg)
	    		.method(Connection.Method.POST)
	    		.timeout(this.TIMEOUT_CONNECTION)
	    		.execute();
	
				resCode = res.body();
				
    		}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resCode;
	}

	
	/**
	 * Returns null when offline or on IO failure. Otherwise it returns getLastTrlDate's result,
	 * which is the current time when the reply cannot be parsed.
	 */
	public Calendar getIxbeVioTrial(String aBusApp) {
		String jsonStr = getJSONBusTrl();
		
		Calendar dueCal = null;

		Connection.Response res;
    	
    	try {
    		if (isConnectivityOn()) {
    			
	    		res = Jsoup.connect(getIxbeVioRootURL(this.BUSTRI_FUNC))
	    		.data("json", jsonStr)
	    		.method(Connection.Method.POST)
	    		.timeout(this.TIMEOUT_CONNECTION)
	    		.execute();
	
				String resCode = res.body();
				dueCal = getLastTrlDate(resCode);
    		}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		return dueCal;
	}
	
	/**
	 * Starts from the current time and overwrites year, month and day from the first array
	 * element, leaving the time of day as now. The reply month is 1-based while Calendar months
	 * are 0-based, so m=3 becomes index 2, March. Any parse failure returns the current time
	 * unchanged.
	 */
	private Calendar getLastTrlDate(String aJsonStr) {
		Calendar resCal = Calendar.getInstance();
		JSONArray jArray;
		try {
			jArray = new JSONArray(aJsonStr);
			JSONObject oneObject;
			
			if (jArray.length() > 0) {
				try {
					oneObject = new JSONObject(jArray.getString(0));
			        
			        int oneObjectsItemY = oneObject.getInt("y");
			        int oneObjectsItemM = oneObject.getInt("m")-1;
			        int oneObjectsItemD = oneObject.getInt("d");
			        
			        resCal.set(oneObjectsItemY, oneObjectsItemM, oneObjectsItemD);
			        
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
				
			}
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		
		return resCal;
	}
	
	/**
	 * Stays null until getIxbeVioCompoundData has succeeded once.
	 */
	public Calendar getLastTrialDate() {
		// This is after use getIxbeVioCompoundData()
		return this.compoundTrialDate;
	}
	
	public BusListMessages getBusMessagesList() {
		// This is after use getIxbeVioCompoundData()
		return this.busListMessages;
	}
	
	/**
	 * One blocking POST that feeds both cached results: the first reply element becomes
	 * compoundTrialDate and the last becomes busListMessages. When offline or on IO failure, the
	 * previous values are kept. Like the other network methods, it must not run on the Android
	 * main thread.
	 */
	public void getIxbeVioCompoundData() {
		String jsonStr = getJSONCompoundData();
		
		Connection.Response res;
    	
    	try {
    		if (isConnectivityOn()) {
    			
	    		res = Jsoup.connect(getIxbeVioRootURL(this.BUSCOM_FUNC))
	    		.data("json", jsonStr)
	    		.method(Connection.Method.POST)
	    		.timeout(this.TIMEOUT_CONNECTION)
	    		.execute();
	
				String resCode = res.body();
				
				this.compoundTrialDate = getLastTrlDate(resCode);
				this.busListMessages = getBusMsgsList(resCode);
				
    		}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Needs at least two elements; the last is parsed as an array of objects with msg. For
	 * example, a reply of a date object followed by an array holding two msg entries gives two
	 * messages, while a one-element reply gives an empty list.
	 */
	private BusListMessages getBusMsgsList(String aResJsonStr) {
		BusListMessages mBusListMessages = new BusListMessages();
		JSONArray jArray;
		JSONArray jMsgArray;
		
		try {
			jArray = new JSONArray(aResJsonStr);
			
			if (jArray.length() >= 2) {
				jMsgArray = new JSONArray(jArray.getString(jArray.length()-1));
				
				for (int i=0; i < jMsgArray.length(); i++) {
				    try {
				        
				        String oneObjectsItem = jMsgArray.getJSONObject(i).getString("msg");
				        mBusListMessages.addBusMsg(oneObjectsItem);

				    } catch (JSONException e) {
				    	e.printStackTrace();
				    }
				}
				
			}
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return mBusListMessages;
	}
	
	/**
	 * Assembles the scheme, host and directory from fixed substrings of the two character tables,
	 * then appends the script name from getAppFunc. Changing either table changes every remote
	 * URL, and getAppFunc keeps its own copy of both tables.
	 */
	private String getIxbeVioRootURL(String aFuncName) {
		String httStr;
		String kDomWeb;
		String xComDomApp;
		
		/* Character tables the URL is assembled from	*/
		String aStrGet = "wekblyntauxgr";
		String aStrBase = "elocphiymfsjd";
		/* -------------------------------	*/
		
		httStr = "";
		httStr += getChr(aStrBase,5) + aStrGet.substring(7, 8) + aStrGet.substring(7, 8);
		httStr += aStrBase.substring(4, 5) + ':' + '/' + '/';
		
		kDomWeb = "";
		kDomWeb += aStrGet.substring(0,1) + aStrGet.substring(0,1) + aStrGet.substring(0,1);
		kDomWeb += '.' + aStrGet.substring(2, 3) + aStrGet.substring(5, 6) + aStrGet.substring(0,1);
		kDomWeb += aStrGet.substring(8, 9) + aStrGet.substring(4, 5) + aStrGet.substring(8,9);
		kDomWeb += aStrGet.substring(3, 4) + '.' + aStrGet.substring(6, 7) + aStrGet.substring(1, 2);
		kDomWeb += aStrGet.substring(7, 8) + '/';
		
		xComDomApp = "";
		xComDomApp += aStrBase.substring(3, 4) + aStrBase.substring(2, 3) + aStrBase.substring(8, 9) + '/';
		xComDomApp += aStrGet.substring(3, 4) + aStrGet.substring(9, 10) + "s";
		xComDomApp += aStrGet.substring(8, 9) + aStrBase.substring(4, 5) + aStrBase.substring(4, 5) + '/';

		String resURL = httStr + kDomWeb + xComDomApp + getAppFunc(aFuncName);
	
		return resURL;
	}
	
	/**
	 * Maps each of the three function codes, ignoring case, to a script name built from the same
	 * tables; an unknown code gives "", so the URL ends at the directory.
	 */
	private String getAppFunc(String aFuncName) {
		/* Character tables the script name is assembled from	*/
		String aStrGet = "wekblyntauxgr";
		String aStrBase = "elocphiymfsjd";
		/* -------------------------------	*/
		String resCode="";

		if (aFuncName.equalsIgnoreCase(this.BUSMSG_FUNC)) {
			resCode = aStrGet.substring(3, 4) + aStrGet.substring(9, 10)
			+ aStrBase.substring(10, 11) + aStrGet.substring(10, 11) + aStrGet.substring(10, 11) + '_';
			resCode += aStrBase.substring(8, 9) + aStrBase.substring(10, 11) + aStrGet.substring(11, 12) + '.';
			resCode += aStrBase.substring(4, 5) + aStrBase.substring(5, 6) + aStrBase.substring(4, 5);
		}
		else {
			if (aFuncName.equalsIgnoreCase(this.BUSTRI_FUNC)) {
				resCode = getChr(aStrGet,3) + getChr(aStrGet,9) + getChr(aStrBase,10)
				+ getChr(aStrGet,10) + getChr(aStrGet,10) + '_';
				resCode += getChr(aStrGet,7) + getChr(aStrGet,12) + getChr(aStrBase,6)
				+ getChr(aStrGet,8) + getChr(aStrBase,1) + '.';
				resCode += aStrBase.substring(4, 5) + aStrBase.substring(5, 6) + aStrBase.substring(4, 5);
			}
			else {
				if (aFuncName.equalsIgnoreCase(this.BUSCOM_FUNC)) {
					resCode = getChr(aStrGet,3) + getChr(aStrGet,9)
					+ getChr(aStrBase,10) + getChr(aStrGet,10) + getChr(aStrGet,10) + '_';
					resCode += getChr(aStrBase,3) + getChr(aStrBase,2) + getChr(aStrBase,8)
					+ getChr(aStrBase,4) + getChr(aStrBase,2) + getChr(aStrGet,9);
					resCode += getChr(aStrGet,6) + getChr(aStrBase,12) + '.';
					resCode += aStrBase.substring(4, 5) + aStrBase.substring(5, 6) + aStrBase.substring(4, 5);
				}
			}
		}
		
		return resCode;
	}

	
	/**
	 * Parses "H:MM" and returns the absolute difference from now in minutes, taken across
	 * midnight when that is shorter. For example, 00:05 against now 23:50 gives 15, not 1425.
	 * Malformed input gives 0.
	 */
	private long getMinutesGap(String aTime) {
		long resCode = 0;
		try {
			// Input without ":" makes indexOf return -1 and substring(0, -1) throw, so the method
			// returns 0.
			int tHour = Integer.valueOf(aTime.substring(0,aTime.indexOf(":")));
			int tMinute = Integer.valueOf(aTime.substring(aTime.indexOf(":")+1,aTime.length()));
			int arrivalMinutes = tHour * 60 + tMinute;
			Time tTimeToday = new Time();
			tTimeToday.setToNow();
			// Uses the device's local clock and ignores seconds.
			int todayMinutes = tTimeToday.hour * 60 + tTimeToday.minute;
			if (arrivalMinutes >= todayMinutes)
				resCode = arrivalMinutes - todayMinutes;
			else
				resCode = todayMinutes - arrivalMinutes;
			if (resCode > 12 * 60)
				resCode = 24 * 60 - resCode;
		} catch (Exception e) {

		}
		return resCode;
	}
	
	public String getTime() {
		Time currentTime = new Time();
		currentTime.setToNow();
		// 24-hour clock with seconds, for example "09:05:03".
		return currentTime.format("%H:%M:%S");
	}
	
	/**
	 * A null saved time always allows a refresh; otherwise it is allowed only when more than 5000
	 * ms have passed, so exactly 5000 ms gives false.
	 */
	public boolean isTimeToRefresh(Time aSavedTime) {
		boolean resCode = true;
		Time currentTime = new Time();
		currentTime.setToNow();
		if (aSavedTime != null) {
			if (currentTime.toMillis(true) - aSavedTime.toMillis(true) > REFRESH_GAP_TIME)
				resCode = true;
			else
				resCode = false;
		}
		return resCode;
	}
	
	/**
	 * Synchronous form of the InfoTravel thread with a timeout. aURL is used as given rather than
	 * built by getURL. The result is null when offline or on IO failure, and parser errors give a
	 * list with the entries read so far.
	 */
	public BusListElements getInfoTravel(String aApp, String aURL) {
		BusListElements elements = null;
		 Document doc;
		try {
			if (isConnectivityOn()) {
			doc = Jsoup.connect(aURL).timeout(this.TIMEOUT_CONNECTION).get();

			elements = getResult(aApp,doc);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return elements;
	}
	
	/**
	 * Unknown keys give null, and every switch on this result (getURL, getResult, getLineNumber,
	 * getArrivalTime) then throws NullPointerException; a null aApp throws here.
	 */
	private BUS_APPS getBusApp(String aApp) {
		BUS_APPS busApps = null;
		
		if (aApp.equalsIgnoreCase(BUSMI_APP))
			busApps = BUS_APPS.BUSMI_;
		else {
			if (aApp.equalsIgnoreCase(BUSTO_APP))
				busApps = BUS_APPS.BUSTO_;
			else {
				if (aApp.equalsIgnoreCase(BUSRM_APP))
					busApps = BUS_APPS.BUSRM_;
				else {
					if (aApp.equalsIgnoreCase(BUSGE_APP))
						busApps = BUS_APPS.BUSGE_;
					else {
						if (aApp.equalsIgnoreCase(BUSFI_APP))
							busApps = BUS_APPS.BUSFI_;
						else {
							if (aApp.equalsIgnoreCase(BUSBO_APP))
								busApps = BUS_APPS.BUSBO_;
							else
								busApps = null;
						}
					}
				}
			}
		}
		
		return busApps;
	}
	
	/**
	 * Only three of the six apps have a stop query; the others get "". aParam is inserted into the
	 * query as given.
	 */
	public String getURL(String aApp, String aParam) {
		String resCode;
		
		switch (getBusApp(aApp)) {
		case BUSMI_:
			resCode = "http://gmmobile.atm-mi.it/wsbw/AttesaFermata?codFerm="+aParam+"&cmdRicerca=cerca";
			break;
		case BUSTO_:
			resCode = "http://m.gtt.to.it/m/it/arrivi.jsp?n="+aParam;
			break;
		case BUSRM_:
			resCode = "http://muovi.roma.it/paline/?cerca="+aParam+"&Submit=Cerca&nav=2";
			break;
		default:
			resCode = "";
		}
		
		return resCode;
	}
	
	/**
	 * Dispatches to the parser for the app; the three apps without a parser get null.
	 */
	public BusListElements getResult(String aApp,Document aDoc) {
		BusListElements busList;
		switch (getBusApp(aApp)) {
		case BUSMI_:
			busList = getResult_BUSMI(aDoc);
			break;
		case BUSTO_:
			busList = getResult_BUSTO(aDoc);
			break;
		case BUSRM_:
			busList = getResult_BUSRM(aDoc);
			break;
		default:
			busList = null;
		}
		return busList;
	}
	
	/**
	 * The message divs are reparsed as a document of their own. Each row needs at least three
	 * cells: column 0 is the line, and column 2 is both the shown timing and the minute code. A
	 * shorter row throws, and the outer catch stops parsing, keeping the rows already added.
	 */
	private BusListElements getResult_BUSMI(Document aDoc) {
		BusListElements busList = new BusListElements();

		String tBusLine;
		String tBusTiming;
		Long tArrivalTime = 9999l;
		String resDiv;
		Document mDoc;
		
		try {
			Elements ele = aDoc.select("div.message");
	    	resDiv = ele.toString();
	    	mDoc = Jsoup.parse(resDiv);
	    	mDoc.select("table");

	    	if (mDoc.hasText()) {
				Elements tables = mDoc.select("table");
				for (Element table : tables) {
					Elements rows = table.select("tr");
					for (Element row : rows) {
						Elements cols = row.select("td");

						tBusLine = getLineNumber(BUSMI_APP,cols.get(0).text());
						tArrivalTime = getArrivalTime(BUSMI_APP,cols.get(2).text());
						tBusTiming = cols.get(2).text();
						busList.addElement(tBusLine, tBusTiming,tArrivalTime);
					}
				}
	    	}
		} catch (Exception e) {
			
		}

		return busList;
	}
	
	/**
	 * Reads each li under elements whose class starts with "passaggi". The line is the h3 text
	 * without "Linea". The timing keeps only digits and colons, so "12:34*" becomes "12:34" and is
	 * marked real-time, and its minute value comes from getMinutesGap.
	 */
	private BusListElements getResult_BUSTO(Document aDoc) {
		BusListElements busList = new BusListElements();

		String tBusLine;
		String tBusTiming;
		String tInfoTime;
		
		try {
			Elements ele = aDoc.select("[class^=passaggi]");
	    	if (ele.hasText()) {
	    		for (Element trip : ele) {
					Elements rows = trip.select("li");
					for (Element row : rows) {
						tBusLine = row.select("h3").text().replace("Linea", "").trim();
						tBusTiming = row.select("[class=n p0]").text().replaceAll("[^0-9:]", "").trim();
						// An asterisk marks a real-time arrival, otherwise it is the planned time
						if (row.select("[class=n p0]").text().contains("*"))
							tInfoTime = BusElement.INFOTIME_REALTIME;
						else
							tInfoTime = BusElement.INFOTIME_PLANNED;
						busList.addElement(tBusLine, tBusTiming,getMinutesGap(tBusTiming),tInfoTime);
					}
				}
	    	}

		} catch (Exception e) {
			
		}

		return busList;
	}
	
	/**
	 * Each band's text is split at its first ":" for the line and between ": " and "Direz.:" for
	 * the timing. For example, "64: 2 (3') Direz.: A" gives line "64", timing "2 (3')" and 3
	 * minutes. A band without "Direz.:" throws, which stops the loop and keeps the entries already
	 * added.
	 */
	private BusListElements getResult_BUSRM(Document aDoc) {
		BusListElements busList = new BusListElements();

		String tBusLine;
		String tBusTiming;
		String resDiv;
		
		try {
			Elements ele = aDoc.select("[class^=banda]");
	    	if (ele.hasText()) {
	    		for (Element band : ele) {
					resDiv = band.text();
					tBusLine = resDiv.substring(0,resDiv.indexOf(":"));
					tBusTiming = resDiv.substring(resDiv.indexOf(": ")+2,resDiv.indexOf("Direz.:")).trim();
					busList.addElement(tBusLine, tBusTiming,getArrivalTime(BUSRM_APP,tBusTiming));
				}
	    	}

		} catch (Exception e) {
			
		}

		return busList;
	}
	
	/**
	 * All three supported apps remove "Line " from the text; other apps get "".
	 */
	private String getLineNumber(String aApp,String aStr) {
		String resCode;
		switch (getBusApp(aApp)) {
		case BUSMI_:
			resCode = aStr.replace("Line ", "");
			
			break;
		case BUSTO_:
			resCode = aStr.replace("Line ", "");
			break;
		case BUSRM_:
			resCode = aStr.replace("Line ", "");
			break;
		default:
			resCode = "";
		}
		return resCode;
	}
	
	/**
	 * Unsupported apps keep the 9999 default.
	 */
	private Long getArrivalTime(String aApp,String aStr) {
		Long resCode = 9999l;

		switch (getBusApp(aApp)) {
		case BUSMI_:
			resCode = getArrivalTime_BUSMI(aStr);
			
			break;
		case BUSTO_:
			resCode = getArrivalTime_BUSTO(aStr);
			break;
		case BUSRM_:
			resCode = getArrivalTime_BUSRM(aStr);
			break;
		default:
		}
		
		return resCode;
	}
	
	/**
	 * The checks run in order, so the first phrase found wins: arriving gives -1, departing 0,
	 * recalculating 999, and an asterisk 9999. Text with "MIN" gives its digits, so "5 MIN" gives
	 * 5, and "MIN" with no digits gives 999. Anything else stays 9999.
	 */
	private Long getArrivalTime_BUSMI(String aStr) {
		Long resCode = 9999l;
		String aValStr;
		int aValInt = 0;
		
		if (aStr.contains("IN ARRIVO"))
			resCode = -1l;
		else {
			if (aStr.contains("IN PARTENZA"))
				resCode = 0l;
			else {
				if (aStr.contains("RICALCOLO"))
					resCode = 999l;
				else {
					if (aStr.contains("*"))
						resCode = 9999l;
					else {
						if (aStr.contains("MIN")) {
							aValStr = aStr.replaceAll("[^0-9]", "");
							aValInt = (aValStr.length() > 0 ? Integer.valueOf(aValStr) : 999);
							resCode = Long.valueOf(aValInt);
						}
					}
				
				}
			}
		}
		
		return resCode;
	}
	
	/**
	 * Always 9999; the BUSTO parser takes its minutes from getMinutesGap instead.
	 */
	private Long getArrivalTime_BUSTO(String aStr) {
		Long resCode = 9999l;
		
		return resCode;
	}
	
	/**
	 * With an apostrophe, the minutes are read between "(" and the apostrophe. Without "(",
	 * indexOf gives -1, so reading starts at 0 and "3'" gives 3. Non-numeric text gives 0, and an
	 * apostrophe before the bracket throws to the caller. A clock time such as "14:30" uses
	 * getMinutesGap, and anything else stays 9999.
	 */
	private Long getArrivalTime_BUSRM(String aStr) {
		Long resCode = 9999l;
		String s;

		if (aStr.contains("'")) {
			s = aStr.substring(aStr.indexOf("(")+1,aStr.indexOf("'")); 

			try {
				resCode = Long.valueOf(s.trim());
			} catch (Exception e) {
				resCode = 0l;
			}
		}
		else {
			if (aStr.contains(":")) {
				resCode = getMinutesGap(aStr);
			}
		}
		
		return resCode;
	}
	
	public String getBusAppVersion(Context cntx) {
		String resCode = "";
		try {
		    // The package manager comes from cntx, but the package name comes from the
		    // constructor's context.
		    String versionName = cntx.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    // Capitalized app key plus " v" and the versionName, for example "Busmi v" followed by
		    // the version; a failed lookup gives "".
		    resCode = capitalize(getBusAppFromPackage()) + " v" + versionName;
		} catch (NameNotFoundException e) {
		    e.printStackTrace();
		}
		return resCode;
	}
	
}
