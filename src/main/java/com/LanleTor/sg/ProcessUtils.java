package com.LanleTor.sg;

import java.io.IOException;
import java.io.InputStream;

public class ProcessUtils {
    /**
     * Runs the command and waits for it; its output is read and dropped so it cannot block on a
     * full pipe. A command that cannot start throws.
     */
    public static int execWithExitCode(String command) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // drop the output
            }
        }
        return process.waitFor();
    }
}
