/*
 * Stand-in for the maker's command framework (org.galvirio.ccs.command), which no registry serves:
 * the commands of several command sets as one.
 */
package org.galvirio.ccs.command;

public class CompositeCommandSet extends CommandSet {

    public void add(CommandSet set) {
        commands.putAll(set.commands);
    }
}
