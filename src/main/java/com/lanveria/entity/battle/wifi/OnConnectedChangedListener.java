package com.lanveria.entity.battle.wifi;

// Declared for the build; the issue that owns this job writes it whole.
public interface OnConnectedChangedListener {
}
