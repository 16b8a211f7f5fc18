/*
 * Wraps a single message string, which stays empty until setBusMsg replaces it.
 */
package com.ixbevio.buslib;

public class BusMessage {

	private String busMsg;
	
	public BusMessage() {
		init();
	}
	
	private void init() {
		setBusMsg("");
	}

	public String getBusMsg() {
		return busMsg;
	}

	public void setBusMsg(String busMsg) {
		this.busMsg = busMsg;
	}
	
	
}
