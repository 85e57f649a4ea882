// Stand-in for the Bukkit API (stubs/, see the README): marks a listener's method that takes an event.
package org.bukkit.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler
{
}
