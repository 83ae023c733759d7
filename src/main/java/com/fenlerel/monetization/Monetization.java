package com.fenlerel.monetization;

import android.content.Context;

/**
 * Starts the monetization services at application start: analytics, tagged with the publisher.
 */
public class Monetization {

    public static void initialize(Context app, String publisherDisplayName) {
        AnalyticsLogger.initialize(app);
        AnalyticsLogger.setPublisherProperty(app, publisherDisplayName);
    }
}
