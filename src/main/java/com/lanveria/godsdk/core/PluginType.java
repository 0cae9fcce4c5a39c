/*
 * Lists the parts GodSDK can ask one plugin object for, one value per service.
 */
package com.lanveria.godsdk.core;

/**
 * The parts a plugin may offer through SDKPluginProtocol.getPluginByType.
 */
public enum PluginType {
	SDK, IAP, ACCOUNT, ADS, ANALYTICS, PUSH, SHARE
}
