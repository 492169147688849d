/*
 * Plain Gson model; only its @Expose fields are written, since MetricsRequestData serializes it
 * with unexposed fields excluded.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One analytics metric, e.g. a notification received, displayed or opened.
 */
public class MetricData {
    @Expose
    public String type;

    @Expose
    public String subtype;

    @Expose
    public String action;

    @Expose
    public String context;

    @Expose
    public String id;

    public MetricData() {
    }
}
