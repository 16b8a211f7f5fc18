package com.ixbevio.buslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class BusListsTest {

	private static BusListElements arrivals() {
		BusListElements list = new BusListElements();
		list.addElement("4", "12 MIN", 12);
		list.addElement("10", "3", 3, BusElement.INFOTIME_PLANNED);
		list.addElement("15", "*", 9999);
		list.addElement("8", "RICALCOLO", 999);
		list.addElement("66", "IN ARRIVO", -1);
		list.addElement("9", "IN PARTENZA", 0);
		list.addElement("1", null, 1);
		return list;
	}

	@Test
	public void sortedTextOrdersByMinutesAndMarksPlannedTimes() {
		BusListElements list = arrivals();
		assertEquals(6, list.lenSize());
		assertEquals("4", list.getBusLine(0));
		assertEquals("Linea 66\t\t\tIN ARRIVO\nLinea 9\t\t\tIN PARTENZA\nLinea 10\t\t\t3 MIN (*)\n"
				+ "Linea 4\t\t\t12 MIN\nLinea 8\t\t\tRICALCOLO\nLinea 15\t\t\t*\n", list.getSortedText());
		assertEquals("66", list.getBusLine(0));
	}

	@Test
	public void sortedWindowSkipsTheFirstAndTakesOneMoreThanAsked() {
		assertEquals("Linea 10\t\t\t3 MIN (*)\nLinea 4\t\t\t12 MIN\nLinea 8\t\t\tRICALCOLO\nLinea 15\t\t\t*\n",
				arrivals().getSortedText(2, 3));
		assertEquals("Linea 9\t\t\tIN PARTENZA\nLinea 10\t\t\t3 MIN (*)\n", arrivals().getSortedText(1, 1));
	}

	@Test
	public void firstLineAndTimeCarryTheirLabels() {
		BusListElements list = arrivals();
		list.getSortedText();
		assertEquals("IN ARRIVO", list.getArrivalBusLine(0));
		assertEquals("IN PARTENZA", list.getArrivalBusLine(1));
		assertEquals("3", list.getArrivalBusLine(2));
		assertEquals("RICALCOLO", list.getArrivalBusLine(4));
		assertEquals("*", list.getArrivalBusLine(5));
		assertEquals("*", list.getArrivalBusLine(6));
		assertEquals("", list.getBusLine(6));
		assertEquals(BusElement.INFOTIME_PLANNED, list.getInfoTime(2));
		assertEquals(BusElement.INFOTIME_REALTIME, list.getInfoTime(3));
		assertFalse(new BusListElements().isValued());
	}

	@Test
	public void messagesByTurnByIndexAtRandomAndAll() {
		BusListMessages messages = new BusListMessages();
		for (String msg : new String[] {"a", "b", "c"}) {
			messages.addBusMsg(msg);
		}
		assertEquals("abca", messages.getNextMsg() + messages.getNextMsg() + messages.getNextMsg() + messages.getNextMsg());
		assertEquals("b", messages.getIdxMsg(1));
		assertEquals("", messages.getIdxMsg(3));
		assertEquals("xx", messages.getIdxMsg(-1));
		assertEquals("a\r\nb\r\nc\r\n", messages.getAllMsgs());
		HashSet<String> seen = new HashSet<>();
		for (int i = 0; i < 200; i++) {
			seen.add(messages.getRndMsg());
		}
		assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), seen);
		assertTrue(messages.isValued());
	}
}
