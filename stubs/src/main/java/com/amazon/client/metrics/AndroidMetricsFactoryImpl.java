// Stand-in for the vendor metrics client's factory. The metrics service is not rebuilt: record
// logs the event, e.g. "record program=P source=S counters={name=1.0}".
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {

    private static final String TAG = "AndroidMetricsFactoryImpl";
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    private AndroidMetricsFactoryImpl() {
    }

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }
}
