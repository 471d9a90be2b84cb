/*
 * Orders Guava table cells by their counter value, largest first; a cell with a null counter
 * compares as equal to any other cell.
 */
package com.lc.ibps.cloud.gateway.comparator;

import com.google.common.collect.Table;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

public class CellComparator implements Comparator<Table.Cell<String, String, AtomicLong>> {

	@Override
	public int compare(Table.Cell<String, String, AtomicLong> o1, Table.Cell<String, String, AtomicLong> o2) {
		int cpm = 0;
		AtomicLong al2 = o2.getValue();
		AtomicLong al1 = o1.getValue();
		if(null!= al2 && null!=al1) {
			// Example: o1 holds 5 and o2 holds 9, giving 4, so o1 sorts after o2.
			cpm = (int) (al2.get() - al1.get());
		}
		return cpm;
	}

}
