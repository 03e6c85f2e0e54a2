package AltaVia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The process environment, where the program (or a test) may set a variable over the real one. */
final class Environment {
  private static final Map<String, String> overrides = new ConcurrentHashMap<String, String>();

  private Environment() {
  }

  /** The variable's value, or the default when it is not set. */
  static String getVariable(String name, String defaultValue, LogWriter logger) {
    String value = overrides.containsKey(name) ? overrides.get(name) : System.getenv(name);
    if (logger != null) {
      logger.log(3, LogCategory.CLIENT, "Environment variable " + name + (value == null ? " is not set." : " is set."));
    }
    return value == null ? defaultValue : value;
  }

  /** Sets the variable for this process; null puts the real one back. */
  static void setVariable(String name, String value) {
    if (value == null) {
      overrides.remove(name);
    } else {
      overrides.put(name, value);
    }
  }
}
