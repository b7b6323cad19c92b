// Stand-in for the vendor metrics client's MetricEvent: counters recorded under a program and a
// source.
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {

    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    /** Adds the value to the counter of that name (a new counter starts at 0). */
    public void addCounter(String name, double value) {
        Double current = mCounters.get(name);
        mCounters.put(name, current == null ? value : current + value);
    }

    @Override
    public String toString() {
        return "program=" + mProgram + " source=" + mSource + " counters=" + mCounters;
    }
}
