package com.RK.voiceover.MediaTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the argument array of one FFmpeg command for MediaKit.RunNativeMediaCommand, in the
 * order -y -i in [-i in2 ...] options out, whatever order the calls come in.
 */
public class MediaSession {
    private final List<String> inputs = new ArrayList<>();
    private final List<String> options = new ArrayList<>();
    private boolean overwrite;
    private String output;

    /**
     * Adds -y, so an existing output file is replaced.
     */
    public MediaSession overwriteOutput() {
        overwrite = true;
        return this;
    }

    /**
     * Adds one input; inputs keep the order of the calls, which the options' stream indexes use.
     */
    public MediaSession inputPath(String path) {
        inputs.add(path);
        return this;
    }

    /**
     * Adds options given as one string, split on white space (so no option may hold a space).
     */
    public MediaSession customCommand(String command) {
        for (String option : command.trim().split("\\s+")) {
            if (!option.isEmpty()) {
                options.add(option);
            }
        }
        return this;
    }

    /**
     * Sets the output file; its extension chooses the format unless an option does.
     */
    public MediaSession outputPath(String path) {
        output = path;
        return this;
    }

    public String[] build() {
        List<String> command = new ArrayList<>();
        if (overwrite) {
            command.add("-y");
        }
        for (String input : inputs) {
            command.add("-i");
            command.add(input);
        }
        command.addAll(options);
        command.add(output);
        return command.toArray(new String[0]);
    }
}
