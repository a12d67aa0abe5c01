package com.ca.apm.agent.extension.zos.tools;

import com.wily.introscope.agent.IAgent;

/**
 * Provides methods for conditionally printing debugging messages.
 *
 * Printing is conditional upon the debug property described below and its
 * DebugLevel setting.
 *
 * The following debug properties are read in from the configuration files:
 *
 *   zos.qa.debug.enable
 *   zos.qa.debug.level
 *
 * If the latter is not specified it defaults to the info level.
 *
 * Standard output is the destination of the debugging messages.
 *
 * The printing methods observe the agent debug properties so they can be left
 * in working code: the printing can be enabled by merely changing properties.
 */
public final class DebugController
{
  /** Creates a new debugging facility based on specified agent. */
  public DebugController (IAgent agent)
  {
    AgentProperties properties;
    String rawEnabled, rawLevel, rawCommareaScale;

    properties = new AgentProperties (agent);
    rawEnabled = properties.valueWithDefault ("debug.enable", "false");
    rawLevel = properties.valueWithDefault ("debug.level", "info");
    rawCommareaScale = properties.valueWithDefault ("ctg.commarea.scale", "1");

    // The sanitizers may print warnings before enabled is set. Their output does not depend on it.
    enabled = sanitizedEnabled (rawEnabled);
    level = sanitizedLevel (rawLevel);
    commareaScale = sanitizedCommareaScale (rawCommareaScale);

    // The report appears once per JVM, not once per instance. A controller created while debugging
    // is disabled leaves the flag unset, so a later enabled one still reports.
    reportPropertiesOnce ();
  }

  /** Determines whether debugging is enabled. */
  public boolean enabled ()
  {
    return enabled;
  }

  /** Returns scale factor of the CTG COMMAREA. */
  public long commareaScale ()
  {
    return commareaScale;
  }

  /** Prints specified message at info level. */
  public void printInfo (String message)
  {
     printForLevel (message, DebugLevel.INFO);
  }

  /** Prints specified message at detail level. */
  public void printDetail (String message)
  {
     printForLevel (message, DebugLevel.DETAIL);
  }

  /** Prints specified message at deep level. */
  public void printDeep (String message)
  {
     printForLevel (message, DebugLevel.DEEP);
  }

  // PRIVATE IMPLEMENTATION

  private boolean enabled;
  private DebugLevel level;
  private long commareaScale;
  /**
   * This is static, so it is shared by every controller. It is read and written only under the
   * class lock.
   */
  private static boolean propertiesReported = false;

  private boolean sanitizedEnabled (String raw)
  {
    final String lowercase;
    final boolean sanitized;

    // Matching ignores case, so "TRUE" enables. Any other value, including an empty one, gives
    // false.
    lowercase = raw.toLowerCase ();

    if (lowercase.equals ("true"))
      return true;

    sanitized = false;
    if (!lowercase.equals ("false"))
    {
      print ("Debug enabling '" + raw + "' is not recognized. Using "
             + sanitized + ".");
    }
    return sanitized;
  }

  private DebugLevel sanitizedLevel (String raw)
  {
    final String lowercase;
    final DebugLevel sanitized;

    lowercase = raw.toLowerCase ();
    if (lowercase.equals ("info"))
      return DebugLevel.INFO;

    if (lowercase.equals ("detail"))
      return DebugLevel.DETAIL;

    if (lowercase.equals ("deep"))
      return DebugLevel.DEEP;

    sanitized = DebugLevel.INFO;
    print ("Debug level '" + raw + "' is not recognized. Using " + sanitized
           + ".");
    return sanitized;
  }


  private long sanitizedCommareaScale (String raw)
  {
    long scale;

    try
    {
      // A leading '+' is accepted. Surrounding spaces or a decimal point make the value invalid,
      // so the scale falls back to 1.
      scale = Long.parseLong (raw);
    }
    catch (NumberFormatException error)
    {
      scale = 1L;
      print ("Debug commarea scale '" + raw + "' is not a valid number. Using "
             + scale + ".");
      return scale;
    }

    // Zero and negative values become 1, so "0" and "-5" both give 1.
    if (scale < 1L)
    {
      print ("Debug commarea scale '" + raw + "' isn't large enough. Using "
             + 1L + ".");
      return 1L;
    }

    return scale;
  }

  private void reportPropertiesOnce ()
  {
    synchronized (DebugController.class)
    {
      if (enabled () && !propertiesReported)
      {
        print ("Debugging is enabled");
        // These two lines go through the level check, unlike the line above.
        printDetail ("Debug level is " + level);
        printDetail ("Commarea scale is " + commareaScale);
        propertiesReported = true;
      }
    }
  }

  private void printForLevel (String message, DebugLevel minimumLevel)
  {
    if (!enabled ())
      return;

    if (level.isAtLeast (minimumLevel))
      print (message);
  }

  /**
   * This prints even when debugging is disabled, whatever the level.
   */
  private void print (String message)
  {
    final StringBuffer buffer;

    buffer = new StringBuffer ();
    buffer.append ("   ---> WILY");
    buffer.append (" : ");
    buffer.append (Thread.currentThread ().getName ());
    buffer.append (" : ");
    buffer.append (message);
    System.out.println (buffer.toString ());
 }
}
