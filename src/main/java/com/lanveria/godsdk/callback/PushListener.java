/*
 * Push results for adding and removing aliases and for setting and removing tags. Each has a
 * success and a failure callback, with the status and an extras string.
 */
package com.lanveria.godsdk.callback;

public interface PushListener {
	void onAddAliasSuccess(CallbackStatus status, String extras);

	void onAddAliasFailed(CallbackStatus status, String extras);

	void onRemoveAliasSuccess(CallbackStatus status, String extras);

	void onRemoveAliasFailed(CallbackStatus status, String extras);

	void onSetTagsSuccess(CallbackStatus status, String extras);

	void onSetTagsFailed(CallbackStatus status, String extras);

	void onRemoveTagsSuccess(CallbackStatus status, String extras);

	void onRemoveTagsFailed(CallbackStatus status, String extras);
}
