/*
 * Stand-in for the maker's command framework (org.galvirio.ccs.command), which no registry serves:
 * the value a command argument takes when the typed line leaves it out.
 */
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

    String defaultValue();
}
