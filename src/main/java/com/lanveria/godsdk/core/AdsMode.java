/*
 * Ad modes; ADS_MODE_EXIT is the only one defined.
 */
package com.lanveria.godsdk.core;

public enum AdsMode {
	ADS_MODE_EXIT
}
