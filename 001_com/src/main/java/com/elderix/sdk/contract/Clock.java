package com.elderix.sdk.contract;

/**
 * The time source in milliseconds.
 */
public interface Clock {
	long now();
}
