/*
 * Stores text messages and hands them out by index, at random, in rotation, or all joined with
 * CRLF line breaks. msgCounter is the rotation cursor that successive getNextMsg calls share.
 */
package com.ixbevio.buslib;

import java.util.ArrayList;
import java.util.Random;

public class BusListMessages {

	private BusMessage busMessage;
	private ArrayList<BusMessage> listBusMessages;
	private int msgCounter;

	public BusListMessages() {
		msgCounter = 0;
		listBusMessages = new ArrayList<BusMessage>();
	}
	
	public void addBusMsg(String aBusMsg) {
		busMessage = new BusMessage();
		busMessage.setBusMsg(aBusMsg);
		listBusMessages.add(busMessage);
	}
	
	public String getIdxMsg(int aIdx) {
		String resCode = "";
		try {
			if (isInBound(aIdx)) {
				resCode = listBusMessages.get(aIdx).getBusMsg();
			}
		} catch(Exception ex) {
			// Any exception from the lookup yields "xx" instead of propagating.
			resCode = "xx";
		}
		return resCode;
	}

	public String getRndMsg() {
		Random rnd = new Random();
		// nextInt throws IllegalArgumentException when the list is empty, so check isValued first.
		int mIdx = rnd.nextInt(listBusMessages.size());
		return listBusMessages.get(mIdx).getBusMsg();
	}
	
	public String getNextMsg() {
		String resCode = "";
		// The cursor wraps to zero once it passes the end, so with 3 messages the calls return
		// indices 0, 1, 2, 0. On an empty list get(0) throws.
		if (msgCounter >= listBusMessages.size()) { msgCounter = 0; }
		resCode = listBusMessages.get(msgCounter).getBusMsg();
		++msgCounter;
		return resCode;
	}
	
	public String getAllMsgs() {
		String resCode = "";
		for (BusMessage mBusMsg : listBusMessages) {
			resCode += mBusMsg.getBusMsg() + "\r\n";
		}
		return resCode;
	}
	
	public int lenSize() {
		return listBusMessages.size();
	}
	
	private boolean isInBound(int aIdx) {
		return aIdx < listBusMessages.size();
	}

	public boolean isValued() {
		if (listBusMessages.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

}
