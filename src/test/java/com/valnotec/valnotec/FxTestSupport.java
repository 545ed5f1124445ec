package com.valnotec.valnotec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.valnotec.valnotec.utils.localization.Localization;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Test helper: a home folder of the test's own, the JavaFX toolkit, and calls run on its thread.
 */
final class FxTestSupport {

    private FxTestSupport() {
    }

    /**
     * Points user.home at a new folder with a Downloads folder, as a user's home has; call it
     * before any program class loads.
     */
    static Path newHome() {
        try {
            // Beside the working folder (target/stub-host), so that the build folder holds it.
            Path home = Files.createTempDirectory(Path.of("").toAbsolutePath().getParent(), "home-");
            Files.createDirectories(home.resolve("Downloads"));
            System.setProperty("user.home", home.toString());
            return home;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new home, the toolkit, the JDK's sockets and processes started for this machine, then
     * os.name set to the host the program is to take this machine for.
     */
    static Path poseAs(String osName) {
        Path home = newHome();
        startToolkit();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SocketChannel channel = SocketChannel.open()) {
            socket.setReuseAddress(true);
            channel.socket().setReuseAddress(true);
            new ProcessBuilder("true").start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("os.name", osName);
        return home;
    }

    static void startToolkit() {
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyStarted) {
            started.complete(null);
        }
        Platform.setImplicitExit(false);
        started.join();
    }

    /**
     * Loads the main window as the program does and shows it on a new stage.
     */
    static ClonerController showMainWindow() throws Exception {
        FXMLLoader loader = new FXMLLoader(ClonerApplication.class.getResource("cloner-view.fxml"),
                Localization.getInstance().getLanguageBundle());
        onFx(() -> {
            Stage window = new Stage();
            window.setScene(new Scene(loader.load()));
            window.show();
            return window;
        });
        return loader.getController();
    }

    static void close(ClonerController controller) throws Exception {
        if (controller != null) {
            onFx(() -> {
                ((Stage) controller.rootPane.getScene().getWindow()).close();
                return null;
            });
        }
    }

    static <T> T onFx(Callable<T> task) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return task.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void waitUntil(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }
}
