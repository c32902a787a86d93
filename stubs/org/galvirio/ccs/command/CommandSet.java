/*
 * Stand-in for the maker's command framework (org.galvirio.ccs.command), which no registry serves:
 * commands by name, each a method of an object, run from the words of a typed line.
 */
package org.galvirio.ccs.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;

public class CommandSet {

    record Entry(Object target, Method method) {
    }

    final Map<String, Entry> commands = new HashMap<>();

    /**
     * Runs the command named by the first word with the other words as its arguments and returns
     * its result, null for a void method.
     */
    public Object execute(String[] words) throws Exception {
        Entry entry = commands.get(words[0]);
        if (entry == null) {
            throw new IllegalArgumentException("unknown command " + words[0]);
        }
        Parameter[] parameters = entry.method().getParameters();
        if (words.length - 1 > parameters.length) {
            throw new IllegalArgumentException(words[0] + " takes " + parameters.length + " arguments");
        }
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Argument argument = parameters[i].getAnnotation(Argument.class);
            if (i + 1 < words.length) {
                args[i] = convert(words[i + 1], parameters[i].getType());
            } else if (argument != null) {
                args[i] = convert(argument.defaultValue(), parameters[i].getType());
            } else {
                throw new IllegalArgumentException(words[0] + " takes " + parameters.length + " arguments");
            }
        }
        try {
            return entry.method().invoke(entry.target(), args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class) {
            return Integer.decode(word);
        } else if (type == long.class) {
            return Long.decode(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == String.class) {
            return word;
        } else if (type == int[].class) {
            return Arrays.stream(word.split(",")).mapToInt(Integer::decode).toArray();
        }
        throw new IllegalArgumentException("an argument of type " + type.getSimpleName() + " cannot be typed");
    }
}
