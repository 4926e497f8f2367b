/*
 * Holds one report record in package-visible fields filled by a single constructor; the values
 * array is kept by reference, so the caller's later changes show through.
 */
package com.galrelix.counters;

public class Report {
	long rowId;
	long counterId;
	long lastDate;
	String startTime;
	String endTime;
	int[] values;
	int active;
	int status;

	public Report(long rowId,
			long counterId,
			long lastDate,
			String startTime,
			String endTime,
			int[] values,
			int active,
			int status) {
		this.rowId = rowId;
		this.counterId = counterId;
		this.lastDate = lastDate;
		this.startTime = startTime;
		this.endTime = endTime;
		this.values = values;
		this.active = active;
		this.status = status;
	}
}
