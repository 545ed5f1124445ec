/*
 * Exercises CloudService sign-in, the OS list, and the download paths against the local cloud
 * service, all tests sharing one fresh home folder. Sign-in is checked on both regions, the OS
 * list on its Intel, Apple silicon and Windows entries, and downloading on a file only the
 * fallback host has, a server that ignores Range, and a partial file left behind.
 */
package com.valnotec.valnotec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valnotec.valnotec.constants.Chip;
import com.valnotec.valnotec.constants.DownloadType;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.utils.CloudImageUrls;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.SharedInstance;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

/**
 * The cloud calls against the running cloud stand-in (stubs/cloud/start.sh).
 */
class CloudServiceTest {
    /**
     * Created in static init so user.home points here before program classes load.
     */
    static final Path HOME = FxTestSupport.newHome();

    /**
     * Reads a URL straight through the JDK, bypassing the program's own download code, to get the
     * bytes to compare with.
     */
    private static byte[] fetch(String url) throws Exception {
        try (var in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void signInChecksTheAccountAndFallsBackToTheEuServer() {
        assertTrue(CloudService.authenticate(Map.of("userName", "tech@example.com", "password", "s3cret-pass")));
        // A good account on the default server leaves BASE_URL unchanged.
        assertEquals("https://api.vendor.example/v2/", Constants.BASE_URL);
        assertFalse(CloudService.authenticate(Map.of("userName", "tech@example.com", "password", "wrong")));

        // This account signs in on the EU server, so authenticate switches BASE_URL and the
        // derived OTA_URL to it.
        assertTrue(CloudService.authenticate(Map.of("userName", "eu-tech@example.com", "password", "eu-pass")));
        assertEquals(Constants.EU_BASE_URL, Constants.BASE_URL);
        assertEquals(Constants.EU_BASE_URL + "build/user/assigned", Constants.OTA_URL);
        CloudService.getOTAResponse(SharedInstance.getInstance().getToken());
        assertEquals("2.4.1", SharedInstance.getInstance().getOTAResponse().getData().getMacCheck().getIntelVersion());
        // Restores the default base URL, as Constants is static and shared by the later tests in
        // this JVM.
        Constants.updateBaseUrl("https://api.vendor.example/v2/");
    }

    @Test
    void osListGivesIntelAppleSiliconAndWindowsChoices() {
        MacOSInfo info = CloudService.getOsInfoList().join();
        assertNotNull(info);
        assertEquals("Sonoma.dmg", info.getSelectedOsInfo("macOS Sonoma", Chip.INTEL).getOslink());
        MacOSInfo.OSInfo appleSilicon = info.getSelectedOsInfo("macOS Sequoia", Chip.APPLE_M);
        assertTrue(appleSilicon.isPrebootRequired());
        assertEquals("cryptexes.zip", appleSilicon.getPreboot_name());
        assertEquals("Win11.wim", info.getWindowsOsInfo().getOslink());
    }

    @Test
    void aFileTheCdnLacksComesFromTheFallbackHost() throws Exception {
        byte[] expected = fetch(CloudImageUrls.fallback("fallback-only.bin"));
        // The size lookup on the primary URL returns the fallback file's length, showing it falls
        // back too.
        assertEquals(expected.length, Util.getFileSize(CloudImageUrls.primary("fallback-only.bin")));

        String folder = HOME.resolve("fallback") + "/";
        assertTrue(DownloadManager.download(CloudImageUrls.primary("fallback-only.bin"), folder, "fallback-only.bin", DownloadType.NA));
        assertArrayEquals(expected, Files.readAllBytes(Path.of(folder, "fallback-only.bin")));
    }

    @Test
    void aChunkIsTakenOnlyWithTheBytesOfItsRange() throws Exception {
        // A server that ignores the Range header and always answers 200 with the whole file.
        byte[] file = new byte[30];
        // Port 0 lets the OS pick a free loopback port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            // The chunk for bytes 10 to 19 gets 30 bytes instead of 10 and fails; the range 0 to
            // 29 matches the 30 bytes sent and is kept.
            assertThrows(CompletionException.class, () -> ConcurrentDownloader.downloadChunk(url, 1, 10, 19));
            assertEquals(30, Files.size(ConcurrentDownloader.downloadChunk(url, 0, 0, 29)));
        } finally {
            server.stop(0);
            // Chunk files land in the working folder, so both are removed whether or not the
            // asserts pass.
            Files.deleteIfExists(Path.of("part_0"));
            Files.deleteIfExists(Path.of("part_1"));
        }
    }

    @Test
    void downloadResumesFromAPartialFile() throws Exception {
        String url = "https://files.vendor.example/info.json";
        byte[] expected = fetch(url);
        Path folder = Files.createDirectories(HOME.resolve("resume"));
        // Seeds the first 100 bytes as the .part file; the download must finish from there and
        // leave no .part file behind.
        Files.write(folder.resolve("info.json.part"), Arrays.copyOf(expected, 100));

        assertTrue(DownloadManager.download(url, folder + "/", "info.json", DownloadType.NA));
        assertArrayEquals(expected, Files.readAllBytes(folder.resolve("info.json")));
        assertFalse(Files.exists(folder.resolve("info.json.part")));
    }
}
