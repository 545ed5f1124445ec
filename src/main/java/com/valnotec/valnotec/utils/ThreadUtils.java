package com.valnotec.valnotec.utils;

import javafx.application.Platform;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Runs the task at once when called on the FX thread, else queues it there.
     */
    public static void runOnFxThread(Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
