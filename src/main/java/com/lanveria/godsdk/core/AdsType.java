/*
 * Ad types; AD_TYPE_FULLSCREEN is the only one defined.
 */
package com.lanveria.godsdk.core;

public enum AdsType {
	AD_TYPE_FULLSCREEN
}
