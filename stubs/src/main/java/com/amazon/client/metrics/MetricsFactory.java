// Stand-in for the vendor metrics client's MetricsFactory: makes events and records them.
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
