/*
 * Stand-in for the jaggr aggregation library (no registry here serves it): only the members that
 * the GeoFairy server calls.
 */
package com.caffinc.jaggr.core;

import com.caffinc.jaggr.core.operations.CountOperation;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the group-by key and the named operations of a {@link BatchAggregation}. */
public class AggregationBuilder {
	private String groupBy;
	private final Map<String, CountOperation> operations = new LinkedHashMap<String, CountOperation>();

	public AggregationBuilder setGroupBy(String groupBy) {
		this.groupBy = groupBy;
		return this;
	}

	public AggregationBuilder addOperation(String name, CountOperation operation) {
		operations.put(name, operation);
		return this;
	}

	public BatchAggregation getBatchAggregation() {
		return new BatchAggregation(groupBy, operations);
	}
}
