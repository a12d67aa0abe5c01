/* Stand-in for the Introscope agent (see README): the agent's message localizer; the extension only holds it. */
package com.wily.util.text;

public interface IStringLocalizer {
}
