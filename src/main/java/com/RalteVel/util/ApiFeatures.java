/*
 * Lazily created process-wide singleton holding one ApiPlatformAdapter; getInstance is
 * synchronized, so concurrent first calls still create a single instance.
 */
package com.RalteVel.util;

/**
 * The single place that hands out the platform adapter.
 */
public class ApiFeatures {
	private static ApiFeatures sInstance = null;
	private final ApiPlatformAdapter mAdapter = new ApiPlatformAdapter();

	public static synchronized ApiFeatures getInstance() {
		if (sInstance == null) {
			sInstance = new ApiFeatures();
		}
		return sInstance;
	}

	public ApiPlatformAdapter getApiPlatformAdapter() {
		return mAdapter;
	}
}
