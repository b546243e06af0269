/*
 * Collects event properties in one map through chained setters, each of which stores a value under
 * a fixed or caller-given key and returns the same builder. Setting a key a second time replaces
 * its earlier value. get returns the builder's own map, not a copy, so setter calls made after get
 * still change that map.
 */
package com.torsatia.android.findsterduo.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBuilder {
    private final Map<String, Object> event = new HashMap<>();

    public AnalyticsBuilder(String name) {
    }

    public AnalyticsBuilder setCategory(String value) {
        event.put(AnalyticsConstants.EVENT_CATEGORY, value);
        return this;
    }

    public AnalyticsBuilder setAction(String value) {
        event.put(AnalyticsConstants.EVENT_ACTION, value);
        return this;
    }

    public AnalyticsBuilder setLabel(String value) {
        event.put(AnalyticsConstants.EVENT_LABEL, value);
        return this;
    }

    public AnalyticsBuilder setValue(String value) {
        event.put(AnalyticsConstants.EVENT_VALUE, value);
        return this;
    }

    public AnalyticsBuilder setProperty(String key, Object value) {
        event.put(key, value);
        return this;
    }

    public AnalyticsBuilder setCampaignUrl(String value) {
        event.put(AnalyticsConstants.EVENT_CAMPAIGN_URL, value);
        return this;
    }

    /**
     * Merges the given map in bulk and overwrites keys already set; a null map is ignored and
     * leaves the builder unchanged.
     */
    public AnalyticsBuilder setProperties(Map<String, Object> properties) {
        if (properties != null) {
            event.putAll(properties);
        }

        return this;
    }

    public Map<String, Object> get() {
        return event;
    }
}
