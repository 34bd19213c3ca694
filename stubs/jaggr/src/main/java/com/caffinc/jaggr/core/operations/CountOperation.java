/*
 * Stand-in for the jaggr aggregation library (no registry here serves it): only the members that
 * the GeoFairy server calls.
 */
package com.caffinc.jaggr.core.operations;

import java.util.List;
import java.util.Map;

/** The number of documents in a group. */
public class CountOperation {
	public Object apply(List<Map<String, Object>> documents) {
		return documents.size();
	}
}
