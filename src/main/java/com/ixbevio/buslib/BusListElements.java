/*
 * Collects bus arrivals and renders them as text lines sorted by arrival minutes, with planned
 * entries marked " (*)". Entries enter through addElement. Both getSortedText variants sort the
 * shared list in place, so the index getters used afterwards see sorted order; before any sort
 * they see insertion order.
 */
package com.ixbevio.buslib;

import java.util.ArrayList;
import java.util.Collections;

public class BusListElements {

	/**
	 * Holds the most recently built element; each add overwrites it.
	 */
	private BusElement busElement;
	private ArrayList<BusElement> listBusElements;
	private String mFmtStr = "Linea %s\t\t\t%s";
	
	public BusListElements() {
		listBusElements = new ArrayList<BusElement>();
	}
	
	public void addElement(String lineBusStr, String arrivalTimeStr, long arrivalTimeLng) {
		// Exceptions raised while building an element, such as from a null arrival text, are
		// swallowed, and that entry is skipped.
		try {
			this.addElement(lineBusStr, arrivalTimeStr, arrivalTimeLng, BusElement.INFOTIME_REALTIME);
		} catch(Exception ex) {
			
		}
	}

	public void addElement(String lineBusStr, String arrivalTimeStr, long arrivalTimeLng, String aInfoTime) {
		try {
			busElement = new BusElement();
			busElement.setBusElement(lineBusStr, arrivalTimeStr, arrivalTimeLng, aInfoTime);
			listBusElements.add(busElement);
		} catch(Exception ex) {
			
		}
	}
	
	public String getSortedText() {
		String retVal = "";
		Collections.sort(listBusElements, new BusCompareLongArrivalTime());
		for (BusElement mBusElement : listBusElements) {
			String mInfoTime = "";
			if (mBusElement.getInfoTime().equalsIgnoreCase(BusElement.INFOTIME_PLANNED)) {
				mInfoTime = " (*)";
			}
			// Each line uses mFmtStr: line "4" at 12 minutes with planned data gives "Linea
			// 4\t\t\t12 MIN (*)".
			retVal += String.format(mFmtStr, mBusElement.getLineBusStr(), mBusElement.getArrivalTimeStrFmt() + mInfoTime) + "\n";
		}
		return retVal;
	}

	public String getSortedText(int aFromIdx, int aForIdx) {
		int idx = -1;
		int idxVal = 0;
		String retVal = "";
		Collections.sort(listBusElements, new BusCompareLongArrivalTime());
		for (BusElement mBusElement : listBusElements) {
			++idx;
			// idx counts every element and idxVal counts emitted ones. Output starts at aFromIdx
			// and goes on while idxVal <= aForIdx, so from 2 for 1 emits the elements at indices 2
			// and 3.
			if (idx >= aFromIdx && idxVal <= aForIdx) {
				++idxVal;
				String mInfoTime = "";
				if (mBusElement.getInfoTime().equalsIgnoreCase(BusElement.INFOTIME_PLANNED)) {
					mInfoTime = " (*)";
				}
				retVal += String.format(mFmtStr, mBusElement.getLineBusStr(), mBusElement.getArrivalTimeStrFmt() + mInfoTime) + "\n";
			}
		}
		return retVal;
	}

	public String getBusLine(int aIdx) {
		String resCode = "";
		if (isInBound(aIdx)) {
			resCode = listBusElements.get(aIdx).getLineBusStr().trim();
		}
		return resCode;
	}
	
	public String getArrivalBusLine(int aIdx) {
		// An index past the end falls back to 9999, which renders as "*".
		long aVal = 9999;
		if (isInBound(aIdx)) {
			aVal = listBusElements.get(aIdx).getArrivalTimeLng();
		}
		// Uses the same special labels as getArrivalTimeStrFmt, but plain values carry no " MIN"
		// suffix, so 12 gives "12".
		String resStr = Long.toString(aVal);
		if (aVal == -1) {
			resStr = "IN ARRIVO";
		} else if (aVal == 0) {
			resStr = "IN PARTENZA";
		} else if (aVal == 999) {
			resStr = "RICALCOLO";
		} else if (aVal == 9999) {
			resStr = "*";
		}
		return resStr;
	}
	
	public String getInfoTime(int aIdx) {
		String resCode = "";
		if (isInBound(aIdx)) {
			resCode = listBusElements.get(aIdx).getInfoTime().trim();
		}
		return resCode;
	}
	
	private boolean isInBound(int aIdx) {
		return aIdx < listBusElements.size();
	}

	public int lenSize() {
		return listBusElements.size();
	}
	
	public boolean isValued() {
		if (listBusElements.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

}
