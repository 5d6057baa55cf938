// Stand-in for MoPub's MoPubLog (the MoPub SDK, the adapter's host, which Maven can't build from its
// Android archives): the log level and the adapter log events that the adapter writes, printed.
package com.mopub.common.logging;

import java.util.Arrays;

public class MoPubLog {
  public enum LogLevel { DEBUG, INFO }

  public enum AdapterLogEvent {
    LOAD_SUCCESS, LOAD_FAILED, SHOW_ATTEMPTED, SHOW_SUCCESS, SHOW_FAILED, CLICKED, CUSTOM
  }

  private static LogLevel sLogLevel = LogLevel.INFO;

  public static LogLevel getLogLevel() {
    return sLogLevel;
  }

  public static void log(AdapterLogEvent event, Object... args) {
    System.out.println("MoPubLog " + event + " " + Arrays.toString(args));
  }
}
