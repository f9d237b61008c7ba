/*
 * Immutable pair of flags, for logging and verbose logging, that the logging configuration plugin
 * reads from app restrictions and sends to JavaScript as a JSON object built from
 * toUnmodifiableMap.
 */
package com.talvator.loggingconfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReadonlyLoggingConfiguration {
  private static final String isLoggingEnabledConfigKey = "isLoggingEnabled";
  private static final String isDetailedLoggingEnabledConfigKey = "isVerboseLoggingEnabled";
  private final boolean isLoggingEnabled;
  private final boolean isDetailedLoggingEnabled;

  public ReadonlyLoggingConfiguration(final boolean isLoggingEnabled, final boolean isDetailedLoggingEnabled) {
    this.isLoggingEnabled = isLoggingEnabled;
    this.isDetailedLoggingEnabled = isDetailedLoggingEnabled;
  }

  /**
   * For (true, false) the map is {isLoggingEnabled=true, isVerboseLoggingEnabled=false}, with the
   * detailed flag exposed under the verbose key. Calls that change the map throw
   * UnsupportedOperationException.
   */
  public final Map<String, String> toUnmodifiableMap() {
    // Raw map: the values are stored as booleans.
    final HashMap map = new HashMap<>();
    map.put(ReadonlyLoggingConfiguration.isLoggingEnabledConfigKey, this.isLoggingEnabled);
    map.put(ReadonlyLoggingConfiguration.isDetailedLoggingEnabledConfigKey, this.isDetailedLoggingEnabled);
    return Collections.unmodifiableMap(map);
  }

  @Override
  public String toString() {
      return String.format("[ReadonlyLoggingConfiguration: isLoggingEnabled='%b', isDetailedLoggingEnabled='%b']",
              this.isLoggingEnabled, this.isDetailedLoggingEnabled);
  }
}
