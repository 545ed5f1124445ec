package com.valnotec.valnotec;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConcurrentDownloader {

    /**
     * One client is shared by the HEAD request and every chunk thread, and it follows redirects
     * for all of them.
     */
    static HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public static void main(String[] args) throws Exception {
        String fileUrl = "https://drive.usercontent.google.com/download?id=1TcU9nBrj-FSOpjjvr8R72ezE_XMYVhGu&export=download&authuser=0&confirm=t&uuid=e954ea61-c4e2-4ad9-a7ca-ee4f47dcd3da&at=YOUR_DOWNLOAD_TOKEN";

        // Step 1: Retrieve the file size using a HEAD request.
        HttpRequest headRequest = HttpRequest.newBuilder()
                .method("HEAD", HttpRequest.BodyPublishers.noBody())
                .uri(URI.create(fileUrl))
                .build();
        HttpResponse<Void> headResponse = client.send(headRequest, HttpResponse.BodyHandlers.discarding());
        // A missing header throws here. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        long contentLength = Long.parseLong(headResponse.headers().firstValue("Content-Length")
                .orElseThrow(() -> new RuntimeException("No Content-Length header")));

        // Calculate the number of chunks needed based on the fixed part size (10 MB).
        long chunkSize = 10 * 1024 * 1024; // 10 MB per chunk
        // Ceiling division, so a partial last chunk still gets its own part. For example,
        // 25,000,000 bytes with 10,485,760-byte chunks gives 3 parts. A zero length gives 0 parts
        // and an empty output file.
        long totalParts = (contentLength + chunkSize - 1) / chunkSize; // Calculate how many parts are needed.

        // Output the total file size and the number of chunks.
        System.out.println("File size: " + contentLength + " bytes");
        System.out.println("Total chunks: " + totalParts);

        // Step 2: Prepare the output file path in the Downloads folder.
        Path downloadsPath = Paths.get(System.getProperty("user.home"), "Downloads");
        // Files.newOutputStream truncates an existing install.wim before the merge writes to it.
        Path outputPath = downloadsPath.resolve("install.wim");

        // Step 3: Prepare the executor for concurrent downloads.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        List<CompletableFuture<Path>> futures = new ArrayList<>();

        // Step 4: Download the file in chunks concurrently.
        for (long i = 0; i < totalParts; i++) {
            long index = i;
            long start = index * chunkSize;
            // Range ends are inclusive, so the last part is clamped to contentLength - 1. In the
            // 25,000,000-byte case, part 2 covers 20,971,520-24,999,999.
            long end = Math.min(contentLength - 1, start + chunkSize - 1);

            // Schedule downloading each chunk asynchronously.
            futures.add(CompletableFuture.supplyAsync(() -> downloadChunk(fileUrl, (int) index, start, end), executor));
        }
        // Every chunk is scheduled, so the executor is shut down now: the scheduled chunks still
        // run, and its threads end even when a chunk or the merge below fails.
        executor.shutdown();

        // Wait for all chunks to complete.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Step 5: Merge all downloaded chunks into a single file (install.wim).
        try (OutputStream output = Files.newOutputStream(outputPath)) {
            // Parts are appended strictly by index, so the merged bytes are in file order whatever
            // order the downloads finished in.
            for (int i = 0; i < totalParts; i++) {
                // This name must match the one downloadChunk writes to, relative to the working
                // directory.
                Path part = Paths.get("part_" + i);
                Files.copy(part, output);
                Files.delete(part); // Remove each part after merging.
            }
        }

        System.out.println("✅ Download complete: " + outputPath);
    }

    /**
     * partIndex comes from a long loop counter cast to int.
     */
    static Path downloadChunk(String url, int partIndex, long start, long end) {
        try {
            // Create the HTTP request for the chunk using the "Range" header to fetch a specific segment.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Range", "bytes=" + start + "-" + end)
                    .build();

            // Prepare the path for storing this part of the file.
            Path path = Paths.get("part_" + partIndex);

            // Send the request and write the response (chunk) directly to the path.
            HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(path));

            // Check if the chunk was downloaded successfully: a server that ignores the Range
            // header answers 200 with the whole file, which fits the part only when it is all of it.
            long bytes = Files.size(path);
            if ((response.statusCode() != 206 && response.statusCode() != 200) || bytes != end - start + 1) {
                // This is thrown inside the try, so the caller sees it wrapped in a
                // CompletionException, and join() in main rethrows it.
                throw new RuntimeException("Failed to download part " + partIndex + ", status: " + response.statusCode()
                        + ", bytes: " + bytes);
            }

            // Log a success message when the chunk is downloaded.
            System.out.println("Downloaded part " + partIndex + " (bytes " + start + "-" + end + ")");
            return path;
        } catch (Exception e) {
            // If any exception occurs, throw a completion exception with the error message.
            throw new CompletionException("Error downloading part " + partIndex + ": " + e.getMessage(), e);
        }
    }
}
