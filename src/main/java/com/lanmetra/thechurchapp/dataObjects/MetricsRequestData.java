/*
 * Collects metrics and converts them to and from JSON with a Gson that keeps only @Expose fields,
 * so toJson output can be read back by parseJson.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Body of one metrics upload: the metrics queued since the last one.
 */
public class MetricsRequestData {
    @Expose
    public ArrayList<MetricData> metrics = new ArrayList<>();

    public MetricsRequestData() {
    }

    /**
     * Adds the metrics of a body made by toJson(). Null or unreadable input adds nothing.
     */
    public void parseJson(String json) {
        // Appends rather than replaces, so parsing a saved body into a request that already holds
        // metrics merges the two lists.
        try {
            MetricsRequestData data = createGson().fromJson(json, MetricsRequestData.class);
            if (data != null && data.metrics != null) {
                metrics.addAll(data.metrics);
            }
        } catch (Exception e) {
            // nothing readable to add
        }
    }

    public void addMetric(MetricData data) {
        if (data != null) {
            metrics.add(data);
        }
    }

    public String toJson() {
        return createGson().toJson(this);
    }

    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }
}
