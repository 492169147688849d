/*
 * Gson maps both "app_launch" and "launch" in JSON to APP_LAUNCH, the only trigger event.
 */
package com.lanmetra.util.trigger;

import com.google.gson.annotations.SerializedName;

/**
 * The event that fires a trigger ("trigger_key"); an unknown key reads as null.
 */
public enum TriggerKey {
	@SerializedName(value = "app_launch", alternate = { "launch" })
	APP_LAUNCH
}
