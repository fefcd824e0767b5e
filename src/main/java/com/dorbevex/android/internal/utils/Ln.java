package com.dorbevex.android.internal.utils;

import android.util.Log;

import com.norlenor.NorleNor;

/**
 * The internal Follow Analytics system logger for debugging.<br />
 * This logger provide a way to filter the logs and get other informations.
 */
public class Ln {

  /**
   * The global configuration of internal logger.
   */
  private static NorleNor.Configuration configuration;
  /**
   * The global activation configuration of internal logger.
   */
  static boolean enabled = true;
  /**
   * The global verbose activation configuration of internal logger.
   */
  static boolean verbose;

  /**
   * The tag used for the current logger instance.
   */
  private String tag;

  /**
   * Create a new logger instance whose tag is the name of the specified class.
   *
   * @param tag
   *         The class giving the tag value.
   */
  public Ln(Class tag) {
    // The fully qualified class name becomes the Android log tag.
    this.tag = tag.getName();
  }

  /**
   * Send a {@link NorleNor.Severity#Debug} log to the current system output.
   *
   * @param message
   *         The message.
   */
  public void d(String message) {
    // Debug output also needs verbose, which is off until set by setVerbose or by a configuration.
    if (enabled && verbose) {
      logToSystemOutput(message, NorleNor.Severity.Debug);
    }
  }


  /**
   * Send a {@link NorleNor.Severity#Info} log to the current system output.
   *
   * @param message
   *         The message.
   */
  public void i(String message) {
    if (enabled) {
      logToSystemOutput(message, NorleNor.Severity.Info);
    }
  }

  /**
   * Send a {@link NorleNor.Severity#Warning} log to the current system output.
   *
   * @param message
   *         The message.
   */
  public void w(String message) {
    if (enabled) {
      logToSystemOutput(message, NorleNor.Severity.Warning);
    }
  }


  /**
   * Send a {@link NorleNor.Severity#Error} log to the current system output.
   *
   * @param message
   *         The message.
   */
  public void e(String message) {
    if (enabled) {
      logToSystemOutput(message, NorleNor.Severity.Error);
    }
  }


  /**
   * Send a {@link NorleNor.Severity#Error} log to the current system output.
   *
   * @param message
   *         The message.
   * @param throwable
   *         The throwable related to the error.
   */
  public void e(String message, Throwable throwable) {
    if (enabled) {
      logToSystemOutput(message + " " + throwable, NorleNor.Severity.Error);
    }
  }

  /**
   * Send a {@link NorleNor.Severity#Bug} log to the current system output.
   *
   * @param message
   *         The message.
   */
  public void b(String message) {
    if (enabled) {
      logToSystemOutput(message, NorleNor.Severity.Bug);
    }
  }

  /**
   * Send a log to the current system output.
   *
   * @param message
   *         The message.
   * @param severity
   *         The severity of the log.
   */
  private void logToSystemOutput(String message, NorleNor.Severity severity) {
    switch (severity) {
      case Debug:
        Log.d(tag, message);
        break;
      case Error:
        Log.e(tag, message);
        break;
      case Warning:
        Log.w(tag, message);
        break;
      case Info:
        Log.i(tag, message);
        break;
      case Bug:
        // Bug severity is written at verbose level, since Log has no level of its own for it.
        Log.v(tag, message);
        break;
    }

    // Every message also goes to the host configuration, if one is set, with the tag as its only
    // category. The lock is per logger instance, not global.
    final NorleNor.Configuration current = configuration;
    if (current != null) {
      synchronized (this) {
        current.onConsoleLog(message, severity, new String[]{ tag });
      }
    }
  }

  /**
   * Set the current internal logger configuration.<br />
   * The library will use the configuration to display user debug messages.
   *
   * @param configuration
   *         The configuration of the user debug messages display.
   */
  public static void setConfiguration(NorleNor.Configuration configuration) {
    // Setting a configuration overwrites verbose from it; a null configuration leaves verbose as
    // it was.
    Ln.configuration = configuration;
    loadConfigurationPreferences();
  }

  /**
   * Load the configuration preferences to manage parameters of logger.
   */
  private static void loadConfigurationPreferences() {
    if (configuration != null) {
      verbose = configuration.isVerbose();
    }
  }


  /**
   * @return The logger activation.
   */
  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * @return The logger verbose activation.
   */
  public static boolean isVerbose() {
    return verbose;
  }

  /**
   * Set the logger verbose activation.
   *
   * @param verbose
   *         The activation.
   */
  public static void setVerbose(boolean verbose) {
    Ln.verbose = verbose;
  }

  /**
   * Set the logger activation.
   *
   * @param enabled
   *         The activation.
   */
  public static void setEnabled(boolean enabled) {
    Ln.enabled = enabled;
  }

}
