package com.ca.apm.agent.extension.zos.tools;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.IndexedProperties;

/** Accesses agent configuration properties. */
public final class AgentProperties
{
  /** Creates new agent properties access facility based on specified agent. */
  public AgentProperties (IAgent agent)
  {
    this.properties = agent.IAgent_getIndexedProperties ();
  }

  /** Returns the value of specified property as text. Default value
      is returned in case a property with specified key does not exist
      or is blank. */
  public String valueWithDefault (String key, String defaultValue)
  {
    final String result;

    result = property (key);
    if (result == null)
      return defaultValue;

    return result;
  }

  // PRIVATE IMPLEMENTATION

  /** Agent properties. */
  private final IndexedProperties properties;

  /** Returns the trimmed value of specified property as text, or null if the
      property cannot be found or is blank. Prefix of "zos.qa." is added by
      this method, to all keys. */
  private String property (final String key)
  {
    final String fullKey;
    String value;

    fullKey = "zos.qa." + key;
    value = properties.getProperty (fullKey);
    if (value == null)
      return null;

    value = value.trim ();
    if (value.equals (""))
      return null;

    return value;
  }
}
