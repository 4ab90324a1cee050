/*
 * Every logging method has an empty body, so all log calls do nothing.
 */
package app.game;

public class Logger {

  public static void logException(Exception e) {
  }

  public static void logNamedString(String s1, String s2) {
  }

  public static void logNamedValue(String s1, long l) {
  }

  public static void logMessage(String s) {
  }
}
