/*
 * Orders bus elements by ascending numeric arrival time, so smaller minute values sort first and
 * equal values compare as zero.
 */
package com.ixbevio.buslib;

import java.util.Comparator;

public class BusCompareLongArrivalTime implements Comparator<BusElement> {

	@Override
	public int compare(BusElement lhs, BusElement rhs) {
        return lhs.getArrivalTimeLng() > rhs.getArrivalTimeLng() ? 1 : 
            (lhs.getArrivalTimeLng() == rhs.getArrivalTimeLng() ? 0 : -1 );
	}

}
