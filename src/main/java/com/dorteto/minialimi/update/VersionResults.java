/*
 * Holds the outcome values a version check reports to its listener.
 */
package com.dorteto.minialimi.update;

public class VersionResults {
	public enum VersionStatus {
		EQUAL, UPDATE, HIGH, ERROR
	}
}
