/*
 * Stand-in for the maker's command framework (org.galvirio.ccs.command), which no registry serves:
 * makes the commands of an object from its public methods that carry @Command, on themselves or on
 * the interface method they implement.
 */
package org.galvirio.ccs.command;

import java.lang.reflect.Method;

import org.galvirio.ccs.command.annotations.Command;

public class CommandSetBuilder {

    public CommandSet buildCommandSet(Object target) {
        CommandSet set = new CommandSet();
        for (Method method : target.getClass().getMethods()) {
            if (isCommand(target.getClass(), method)) {
                set.commands.put(method.getName(), new CommandSet.Entry(target, method));
            }
        }
        return set;
    }

    private static boolean isCommand(Class<?> type, Method method) {
        if (method.isAnnotationPresent(Command.class)) {
            return true;
        }
        for (Class<?> implemented : type.getInterfaces()) {
            try {
                if (implemented.getMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(Command.class)) {
                    return true;
                }
            } catch (NoSuchMethodException e) {
                // not a method of this interface
            }
        }
        return false;
    }
}
