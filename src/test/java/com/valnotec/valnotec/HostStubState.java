package com.valnotec.valnotec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: the state folder of the host stand-ins in stubs/host/bin ($STUB_HOST_DIR).
 */
final class HostStubState {
    static final Path DIR = Path.of(System.getenv("STUB_HOST_DIR"));

    private HostStubState() {
    }

    /**
     * Empties the state (the tests' working folder, where the Windows drive folders live too),
     * removing the folders its macOS volumes were mounted at, and sets the password.
     */
    static void reset(String password) throws IOException {
        for (String mountPoint : mountPoints()) {
            deleteTree(Path.of(mountPoint));
        }
        Files.createDirectories(DIR);
        try (Stream<Path> children = Files.list(DIR)) {
            for (Path child : children.toList()) {
                deleteTree(child);
            }
        }
        Files.writeString(DIR.resolve("password"), password);
    }

    static List<String> mountPoints() throws IOException {
        List<String> mountPoints = new ArrayList<>();
        Path volumes = DIR.resolve("volumes.txt");
        if (Files.exists(volumes)) {
            for (String line : Files.readAllLines(volumes)) {
                String mountPoint = line.split("\\|")[3];
                if (!mountPoint.equals("-")) {
                    mountPoints.add(mountPoint);
                }
            }
        }
        return mountPoints;
    }

    /**
     * The folder that the stand-ins mounted the volume of this container slice at.
     */
    static Path mountPointOf(String volumeId) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("volumes.txt"))) {
            String[] fields = line.split("\\|");
            if (fields[0].equals(volumeId)) {
                return Path.of(fields[3]);
            }
        }
        throw new AssertionError("no volume " + volumeId);
    }

    static void write(String relativePath, String text) throws IOException {
        Path file = DIR.resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path each : paths.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.delete(each);
            }
        }
    }
}
