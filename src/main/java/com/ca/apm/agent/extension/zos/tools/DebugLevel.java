package com.ca.apm.agent.extension.zos.tools;

/**
 * Ordered debug levels: a higher level includes the messages of the lower ones.
 */
public final class DebugLevel
{
  public static final DebugLevel INFO;
  public static final DebugLevel DETAIL;
  public static final DebugLevel DEEP;

  // PRIVATE IMPLEMENTATION

  private final String name;
  private final int level;

  private DebugLevel (String name, int level)
  {
    this.name = name;
    this.level = level;
  }

  static
  {
    INFO = new DebugLevel ("info", 10);
    DETAIL = new DebugLevel ("detail", 20);
    DEEP = new DebugLevel ("deep", 30);
  }

  public String toString ()
  {
    return name;
  }

  public boolean isAtLeast (DebugLevel other)
  {
    if (level >= other.level)
      return true;

    return false;
  }
};
