/*
 * Stand-in for the maker's shell (org.galvirio.ccs.shell), which no registry serves: reads lines
 * with JLine until end of input, runs each as a command of the set and prints its result, or the
 * error's message.
 */
package org.galvirio.ccs.shell;

import java.io.IOException;

import org.galvirio.ccs.command.CommandSet;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

public class JLineShell {

    private final CommandSet commands;

    public JLineShell(CommandSet commands) {
        this.commands = commands;
    }

    public void run() throws IOException {
        try (Terminal terminal = TerminalBuilder.builder().dumb(true).build()) {
            LineReader reader = LineReaderBuilder.builder().terminal(terminal).build();
            while (true) {
                String line;
                try {
                    line = reader.readLine("> ").trim();
                } catch (EndOfFileException | UserInterruptException e) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    Object result = commands.execute(line.split("\\s+"));
                    if (result != null) {
                        System.out.println(result);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }
    }
}
