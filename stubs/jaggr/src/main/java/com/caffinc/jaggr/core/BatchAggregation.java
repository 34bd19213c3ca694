/*
 * Stand-in for the jaggr aggregation library (no registry here serves it): only the members that
 * the GeoFairy server calls.
 */
package com.caffinc.jaggr.core;

import com.caffinc.jaggr.core.operations.CountOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups maps by the value under the group-by key. The result holds one map per group, in the
 * order the groups were first seen: the group-by key with the group's value, and each operation's
 * name with its result over the group.
 */
public class BatchAggregation {
	private final String groupBy;
	private final Map<String, CountOperation> operations;
	private final Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<Object, List<Map<String, Object>>>();

	BatchAggregation(String groupBy, Map<String, CountOperation> operations) {
		this.groupBy = groupBy;
		this.operations = operations;
	}

	public void aggregateBatch(List<Map<String, Object>> batch) {
		for (Map<String, Object> document : batch)
			groups.computeIfAbsent(document.get(groupBy), key -> new ArrayList<Map<String, Object>>()).add(document);
	}

	public List<Map<String, Object>> getFinalResult() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		groups.forEach((value, documents) -> {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put(groupBy, value);
			operations.forEach((name, operation) -> row.put(name, operation.apply(documents)));
			result.add(row);
		});
		return result;
	}
}
