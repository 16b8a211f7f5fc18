/*
 * Holds one bus arrival: its line label, raw arrival text, numeric arrival minutes and a flag for
 * real-time or planned data. It also turns the numeric minutes into display text, with fixed
 * labels for special values.
 */
package com.ixbevio.buslib;

public class BusElement {

	//	infoTime: RT - Real Time (Orario Reale) PL - Planned (Orario Pianificato)
	public static final String INFOTIME_REALTIME = "RT";
	public static final String INFOTIME_PLANNED = "PL";
	private String lineBusStr;
	private String arrivalTimeStr;
	private long arrivalTimeLng;
	private String infoTime;
	
	public BusElement() {
		init();
	}
	
	/**
	 * init leaves infoTime untouched, so infoTime stays null until setBusElement or setInfoTime
	 * runs.
	 */
	public void init() {
		setLineBusStr("");
		setArrivalTimeStr("");
		setArrivalTimeLng(0);
	}

	public String getLineBusStr() {
		return lineBusStr;
	}

	public void setLineBusStr(String lineBusStr) {
		this.lineBusStr = lineBusStr;
	}

	public String getArrivalTimeStr() {
		return arrivalTimeStr;
	}

	public void setArrivalTimeStr(String arrivalTimeStr) {
		// trim() throws NullPointerException on a null argument, so callers must pass a non-null
		// string.
		this.arrivalTimeStr = arrivalTimeStr.trim();
	}

	public long getArrivalTimeLng() {
		return arrivalTimeLng;
	}
	
	/**
	 * Special minute values map to fixed labels: -1, 0, 999 and 9999 each get a word or "*". Any
	 * other value gets a minutes suffix, for example 12 becomes "12 MIN".
	 */
	public String getArrivalTimeStrFmt() {
		String resStr = String.valueOf(arrivalTimeLng) + " MIN";
		if (arrivalTimeLng == -1) {
			resStr = "IN ARRIVO";
		} else if (arrivalTimeLng == 0) {
			resStr = "IN PARTENZA";
		} else if (arrivalTimeLng == 999) {
			resStr = "RICALCOLO";
		} else if (arrivalTimeLng == 9999) {
			resStr = "*";
		}
		return resStr;
	}

	public void setArrivalTimeLng(long arrivalTimeLng) {
		this.arrivalTimeLng = arrivalTimeLng;
	}

	/**
	 * This overload always marks the entry as real-time.
	 */
	public void setBusElement(String lineBusStr, String arrivalTimeStr, long arrivalTimeLng) {
		setLineBusStr(lineBusStr);
		setArrivalTimeStr(arrivalTimeStr);
		setArrivalTimeLng(arrivalTimeLng);
		setInfoTime(BusElement.INFOTIME_REALTIME);
	}

	public void setBusElement(String lineBusStr, String arrivalTimeStr, long arrivalTimeLng, String aInfoTime) {
		setLineBusStr(lineBusStr);
		setArrivalTimeStr(arrivalTimeStr);
		setArrivalTimeLng(arrivalTimeLng);
		setInfoTime(aInfoTime);
	}

	public String getInfoTime() {
		return infoTime;
	}

	public void setInfoTime(String infoTime) {
		this.infoTime = infoTime;
	}
	
}
