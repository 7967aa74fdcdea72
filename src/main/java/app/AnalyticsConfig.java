package app;

/**
 * Google Analytics settings read by AnalyticsTracker.
 */
public class AnalyticsConfig {
	public static String trackerId = "UA-000000-0";
}
