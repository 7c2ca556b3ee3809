package com.prironia;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the chat server stand-in (stubs/chat-server) for a test class and stops it afterwards,
 * so that every class begins from the seed.
 */
public class ChatServer extends ExternalResource {
    private Process process;

    @Override
    protected void before() throws Exception {
        // The path is relative, so this must run from the project root. Error output is merged
        // into the stream read below.
        process = new ProcessBuilder("node", "stubs/chat-server/server.js").redirectErrorStream(true).start();
        // readLine blocks until the first line. If the process dies before printing, it returns
        // null.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            process.destroy();
            throw new IllegalStateException("The chat server stand-in did not start: " + line);
        }
    }

    @Override
    protected void after() {
        // waitFor makes sure the port is free before the next server starts. An interrupt is
        // passed on rather than swallowed.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
