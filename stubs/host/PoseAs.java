/*
 * Stand-in launcher, for running the cloner's macOS or Windows code on another system: starts the
 * JavaFX toolkit and the JDK's sockets and processes for this machine, then sets os.name to the given host
 * before any of the program's classes load, and opens the program's window. run.sh uses it.
 *
 * Run: java -cp <program classpath> stubs/host/PoseAs.java "Mac OS X" | "Windows 11"
 */
import com.valnotec.valnotec.ClonerApplication;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

import javafx.application.Platform;
import javafx.stage.Stage;

public class PoseAs {
    public static void main(String[] args) throws Exception {
        Platform.startup(() -> { });
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SocketChannel channel = SocketChannel.open()) {
            socket.setReuseAddress(true);
        }
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", args[0]);
        Platform.runLater(() -> {
            try {
                new ClonerApplication().start(new Stage());
            } catch (Exception e) {
                e.printStackTrace();
                Platform.exit();
            }
        });
    }
}
