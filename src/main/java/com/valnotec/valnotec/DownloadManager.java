/*
 * Downloads the files the cloner needs over HTTP into local folders and reports progress to JavaFX
 * controllers kept in static fields. The macOS entry points (downloadPreBoot, downloadDMG,
 * startAPPDownload, startClonerAPPDownload) go through download, which tries the address from
 * effectiveDownloadUrl and then a fallback address. From there the path runs through
 * attemptDownload, startDownload and downloadWithResume, which appends to a ".part" file and
 * renames it once the byte count reaches the Content-Length. Windows images go through
 * downloadImageAsync instead, which fetches 10 MB byte ranges in parallel into numbered part files
 * and then joins them in order. All state is static and shared between calls, so the controller
 * and the resume flags must be set before a download starts.
 */
package com.valnotec.valnotec;

import com.valnotec.valnotec.constants.DownloadType;
import com.valnotec.valnotec.interfaces.ViewHandler;
import com.valnotec.valnotec.model.DownloadStatusModel;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.model.WinPeInfo;
import com.valnotec.valnotec.oschecker.MacOsChecker;
import com.valnotec.valnotec.utils.CloudImageUrls;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.DownloadTypeEnums;
import com.valnotec.valnotec.utils.SharedInstance;
import com.valnotec.valnotec.utils.StringUtil;
import com.valnotec.valnotec.utils.ThreadUtils;
import com.valnotec.valnotec.utils.localization.Localization;
import com.valnotec.valnotec.utils.localization.LocalizationKeys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;

public class DownloadManager {
	/**
	 * Set by each macOS entry point and by setController, then read by progress updates, status
	 * labels and the watchdog shutdown. When it is null, updateProgress skips the MAC_APP, OS and
	 * PRE_BOOT cases. The retry and resume failure paths read its watchdogService directly, so it
	 * must be set before a download can reach them.
	 */
	private static ClonerController controller;
	/**
	 * Receives CLONER_APP progress and the connection-lost banner from showOTAError; it is
	 * assigned only by startClonerAPPDownload.
	 */
	private static DownloadController downloadController;
	private static ClonerLogger logger = ClonerLogger.getInstance();
	/**
	 * The caffeinate process started by preventSystemSleep. allowSystemSleep destroys it but
	 * leaves the field pointing at the ended process.
	 */
	private static Process caffeinate;
	/**
	 * Outer attempts made by downloadPreBoot and downloadDMG. Each attempt can in turn make up to
	 * MAX_RESUME_ATTEMPTS resume tries inside downloadWithResume.
	 */
	private static final int MAX_RETRIES = 3;
	private static final int RETRY_DELAY_MS = 5000; // 5 seconds
	private static final int BUFFER_SIZE = 8192; // 8KB buffer
	public static boolean isDownloadingApp = false;
	/**
	 * Set true by startOSDownload and cleared at the end of both downloadPreBoot and downloadDMG,
	 * whatever their result.
	 */
	public static boolean isDownloadingOS = false;
	/**
	 * Content-Length of the connection last opened by startDownload. It is -1 when the server
	 * sends no length.
	 */
	public static long totalFileSize = 0;
	/**
	 * Both are volatile because the download thread writes them while other threads may read them.
	 * downloadData stores the running byte count and the time of the last write, and checkForStall
	 * compares that time with STALL_THRESHOLD.
	 */
	public static volatile long lastBytesRead  = 0;
	public static volatile long lastSuccessfulReadTime = 0;
	/**
	 * When either flag is true, startDownload skips its "final file already there" shortcut and
	 * goes on to append to the .part file.
	 */
	public static boolean isResumedOs;
	public static boolean isResumedPreBoot;

	/**
	 * Shared java.net.http client used for the HEAD and range requests of downloadImageAsync. Its
	 * 10-second connect timeout applies to every request, and each request also sets its own
	 * response timeout.
	 */
	static HttpClient client = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.build();
	/**
	 * checkForStall only runs after a read returns. A read that blocks inside the stream is
	 * therefore bounded by the 30-second read timeout set in downloadWithResume, not by this
	 * value.
	 */
	private static final int STALL_THRESHOLD = 120000;  // 120 seconds
	private static final int MAX_RESUME_ATTEMPTS = 5;

	/**
	 * Set by cancelClonerAppDownload and reset by startClonerAPPDownload. downloadData checks it
	 * only for CLONER_APP, between buffers.
	 */
	private static volatile boolean isClonerAppDownloadCancelled = false;
	private static Thread clonerAppDownloadThread;

	/**
	 * Runs startPreBootDownload up to MAX_RETRIES times and marks the pre-boot state FAILED or
	 * SUCCESS after each attempt, keeping the system awake throughout. On success the caffeinate
	 * process is left running; the next preventSystemSleep or allowSystemSleep call, such as the
	 * one in downloadDMG, ends it. Returns whether the pre-boot file is in place.
	 */
	public static boolean downloadPreBoot(ClonerController mController, boolean isResume) {
		SharedInstance.getInstance().updateActivity();

		controller = mController;
		// A true value sends startDownload straight to downloadWithResume even when the final file
		// exists. That method continues from the current size of the .part file.
		isResumedPreBoot = isResume;
		boolean downloaded = false;
		int retryCount = 0;

		// Prevent system sleep during download
		preventSystemSleep();
		// Used only to name the .part file that is deleted after the last retry;
		// startPreBootDownload builds the same path itself.
		String preBootPath = Constants.LOCAL_DOWNLOAD_OS_PATH + SharedInstance.getInstance().getOsInfo().getPreboot_name();

		// A false result and an exception both go through retryDelayAndRestartDownloading, which
		// returns the count plus one. With MAX_RETRIES at 3, counts 0 and 1 wait 5 seconds each,
		// and count 2 deletes the .part file and ends the loop.
		while (retryCount < MAX_RETRIES && !downloaded) {
			try {
				downloaded = startPreBootDownload();
				if (!downloaded) {
					logger.error("1. Downloading Pre Boot Failed - Attempt " + (retryCount + 1));
					StateManager.getInstance().setPreBootProcessStates(ProcessStates.FAILED);
					retryCount = retryDelayAndRestartDownloading(retryCount, preBootPath);
				}else {
					logger.info("1. Downloading Pre Boot Completed");
					StateManager.getInstance().setPreBootProcessStates(ProcessStates.SUCCESS);
					break;
				}
			} catch (Exception e) {
				logger.error("Download error: "+e.getMessage());
				retryCount = retryDelayAndRestartDownloading(retryCount, preBootPath);
			}
		}
		if (!downloaded) {
			allowSystemSleep();
		}
		isDownloadingOS = false;
		return downloaded;
	}


	/**
	 * Same retry pattern as downloadPreBoot, applied to the OS image. It does not start sleep
	 * prevention itself, and it ends sleep prevention on success as well as on failure. The .part
	 * path lies under TEMP_DOWNLOAD_PATH because startOSDownload downloads there before moving the
	 * file.
	 */
	public static boolean downloadDMG(ClonerController mController, boolean isResume) {
		controller = mController;
		isResumedOs = isResume;
		boolean downloaded = false;

		int retryCount = 0;
		String osPath = Constants.TEMP_DOWNLOAD_PATH + SharedInstance.getInstance().getOsInfo().getOslink();

		while (retryCount < MAX_RETRIES && !downloaded) {
			try {
				// Resets the status label to 0% before every attempt; updateProgress replaces the
				// text as bytes arrive.
				ThreadUtils.runOnFxThread(()->controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.DOWNLOADING_OS.getKey()) + " (0%)"));
				downloaded = startOSDownload();
				if (!downloaded) {
					logger.error("1. Downloading OS Failed - Attempt " + retryCount);
					StateManager.getInstance().setOsDmgDownloadState(ProcessStates.FAILED);
					retryCount = retryDelayAndRestartDownloading(retryCount, osPath);
				}else {
					logger.info("1. Downloading OS Completed");
					StateManager.getInstance().setOsDmgDownloadState(ProcessStates.SUCCESS);
					allowSystemSleep();
					break;
				}
			} catch (Exception e) {
				logger.error("Download error: "+e.getMessage());
				retryCount = retryDelayAndRestartDownloading(retryCount, osPath);
			}
		}
		if (!downloaded) {
			allowSystemSleep();
		}
		isDownloadingOS = false;
		return downloaded;
	}


	/**
	 * downloadPath is the file being downloaded; its partial file is deleted after the last retry.
	 */
	private static int retryDelayAndRestartDownloading(int retryCount, String downloadPath) {
		// Both branches return retryCount + 1. Example with MAX_RETRIES 3: 0 sleeps and returns 1,
		// 1 sleeps and returns 2, and 2 deletes the partial file and returns 3, which ends the
		// caller's loop. If any step throws, the count comes back unchanged and the watchdog is
		// shut down.
		try {
			SharedInstance.getInstance().updateActivity();

			// The test uses the count before it is increased, so the last attempt is the one
			// numbered MAX_RETRIES - 1.
			if(MAX_RETRIES-1 == retryCount) {
				// Last retry reached: delete the partial file, so that the next run starts over,
				// and end the retries
				deletePartialFileAndRestart(downloadPath);
				logger.info("Last retry failed; the next download starts from the beginning after deleting the partial file");
				retryCount = retryCount + 1;
			} else{
				SharedInstance.getInstance().updateActivity();
				Thread.sleep(RETRY_DELAY_MS);
				logger.info("Retrying Pre Boot download... Attempt: " + retryCount);
				retryCount = retryCount + 1;
			}
		} catch (Exception e) {
			logger.error("Error for retry delay is "+e.getMessage());

			if(null != controller.watchdogService && !controller.watchdogService.isShutdown()) {
				logger.info("watchdogService exit.");
				controller.watchdogService.shutdown();
			}
		}
		return retryCount;
	}


	/**
	 * Removes downloadPath plus ".part", the same name downloadWithResume appends to. I/O errors
	 * are only logged, so the caller's retry count still advances.
	 */
	private static void deletePartialFileAndRestart(String downloadPath) {
		try {
			SharedInstance.getInstance().updateActivity();
			Path partialFilePath = Path.of(downloadPath + ".part");
			if (Files.exists(partialFilePath)) {
				Files.delete(partialFilePath);
				logger.info("Deleted partial file: " + partialFilePath);
			}
		} catch (IOException e) {
			logger.error("Error deleting partial file: " + e.getMessage());
		}
	}

	/**
	 * The connection passed in supplies only the Content-Length and the URL; downloadWithResume
	 * opens its own connections for the data. Any exception is logged, sets the FAILED state
	 * through handleDownloadError and returns false.
	 */
	private static boolean startDownload(Path localDownloadFilePath, Path localDownloadFolderPath, Path partialdownloadPath, HttpURLConnection connection, DownloadType downloadType) {
		try {
			// Check if the file already exists and is fully downloaded
			if(!isResumedOs && !isResumedPreBoot && Files.exists(localDownloadFilePath)) {
				handleExistingDownload(downloadType);
				return true; // Return true to indicate the download was already successful
			}

			// Set the total file size from the Content-Length header
			totalFileSize = connection.getContentLengthLong();

			// Verify there is enough space
			if (!verifySpaceBeforeDownload(Paths.get(Constants.DOWNLOADS_FOLDER), totalFileSize, downloadType)) {
				// Space is checked on DOWNLOADS_FOLDER against the full file length. A length of
				// -1 (no header) always passes, because usable space is never below -1.
				handleInsufficientSpace(downloadType);
				return false; // Return false to indicate the download failed due to insufficient space
			}


			// Ensure the download directory exists
			Files.createDirectories(localDownloadFolderPath);

			// Attempt to download the file with resume capability
			return downloadWithResume(localDownloadFilePath, partialdownloadPath, connection, totalFileSize, downloadType);

		} catch (Exception ex) {
			handleDownloadError(downloadType, ex);
			return false; // Return false to indicate the download failed due to an exception
		}
	}

	/**
	 * Makes up to three HEAD requests to a public site with 5-second connect and read timeouts and
	 * returns true on the first 200. A reply with another status moves on at once; only an I/O
	 * failure waits 2 seconds. The call can therefore block for tens of seconds before returning
	 * false.
	 */
	private static boolean isInternetAvailable() {

		int CONNECTION_TIMEOUT = 5000; // 5 seconds timeout
		final String CONNECTIVITY_CHECK_URL = "https://www.google.com";

		for (int i = 0; i < 3; i++) {
			try {
				URL url = new URL(CONNECTIVITY_CHECK_URL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("HEAD");  // Just need headers, not content
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(CONNECTION_TIMEOUT);

				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					return true;  // Internet is available
				}
			} catch (IOException e) {
				// Connection failed, internet is not available
				try {
					Thread.sleep(2000);  // Short wait between retries
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return false;  // Internet is not available after all attempts
	}

	/**
	 * Shows the disconnection message on the cloner label and the cloner-app banner, then checks
	 * connectivity every 5 seconds plus the time isInternetAvailable takes. It returns when the
	 * check passes, clearing the banner, or when the thread is interrupted. There is no time
	 * limit, so an offline machine holds the calling thread here.
	 */
	private static void waitForInternetConnection() {
		logger.info("Waiting for internet connection to resume...");

        if (controller != null) {
			ThreadUtils.runOnFxThread(()->controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.INTERNET_DISCONNECTION_MSG.getKey())));
        }
		showOTAError(true);
		while (!Thread.currentThread().isInterrupted()) {
			if (isInternetAvailable()) {
				logger.info("Internet connection restored!");
				showOTAError(false);
				return;
			}
			try {
				Thread.sleep(5000);
				logger.info("Still waiting for internet connection...");
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that the loop condition and the callers still
				// see the interrupt.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}


	/**
	 * Each try opens a new connection to the same URL, asks for the bytes after those already in
	 * the .part file and appends them. When the total reaches totalFileSize, the file is renamed
	 * to its final name. Example: 40 MB already saved of 100 MB gives startByte 41943040, so the
	 * try asks for the remaining 60 MB and counts up from 40 MB. Every IOException, including a
	 * short download, goes to handleDownloadException.
	 */
	private static boolean downloadWithResume(Path localDownloadFilePath, Path partialdownloadPath, HttpURLConnection connection, long totalFileSize, DownloadType downloadType) throws IOException {
		int resumeAttempts = 0;
		long startByte = 0;

		while (resumeAttempts < MAX_RESUME_ATTEMPTS) {
			try {
				// If we have a partial file, get its size to resume from
				if (Files.exists(partialdownloadPath)) {
					startByte = Files.size(partialdownloadPath);
					logger.info("Attempting to resume download from byte: " + startByte);
				}

				// Create new connection for this attempt
				connection = (HttpURLConnection) new URL(connection.getURL().toString()).openConnection();

				// If resuming, set the Range header
				if (startByte > 0) {
					// An open-ended range asks for every byte from startByte to the end of the
					// file.
					connection.setRequestProperty("Range", "bytes=" + startByte + "-");
				}

				// Connection timeouts
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);

				long downloadedBytes = startByte;

				// CREATE with APPEND makes the first try create the file and lets later tries add
				// to its end, so bytes already saved are kept.
				try (InputStream inputStream = connection.getInputStream();
					 OutputStream outputStream = Files.newOutputStream(
							 partialdownloadPath,
							 StandardOpenOption.CREATE,
							 StandardOpenOption.APPEND)) {

					downloadedBytes = downloadData(
							inputStream,
							outputStream,
							downloadedBytes,
							totalFileSize,
							downloadType);

					// Compares startByte plus the bytes read against the full length from the
					// first connection. Example: 60 MB received of an expected 100 MB throws, and
					// the next resume continues from 60 MB.
					if (downloadedBytes >= totalFileSize) {
							finalizeDownload(partialdownloadPath, localDownloadFilePath);
							return true;
					} else {
						throw new IOException("Download incomplete - Expected: " + totalFileSize + ", Got: " + downloadedBytes);
					}
				}
			} catch (IOException e) {
				resumeAttempts++;
				handleDownloadException(e, resumeAttempts);
			}
		}
		return false;
	}

    /**
     * Copies the stream in 8 KB buffers and returns the running total, starting from the offset
     * given. After each write it records the time and count and reports the fraction
     * downloaded/total; for example, 50 MB of 200 MB gives 0.25. A cancel stops the loop early,
     * and the shorter count then fails the size check in downloadWithResume.
     */
    private static long downloadData(InputStream inputStream, OutputStream outputStream, long downloadedBytes, long totalFileSize, DownloadType downloadType) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead;
		// Reset here so the stall time counts from the start of this stream, not from an earlier
		// download.
		lastSuccessfulReadTime = System.currentTimeMillis();

		while ((bytesRead = inputStream.read(buffer)) != -1) {
			// Check for cancellation
			if (downloadType == DownloadType.CLONER_APP && isClonerAppDownloadCancelled) {
				logger.info("Cloner App download cancelled.");
				break;
			}
			if (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				downloadedBytes += bytesRead;

                lastBytesRead = downloadedBytes;
                lastSuccessfulReadTime = System.currentTimeMillis();

				// Update progress
				double progress = (double) downloadedBytes / totalFileSize;
				updateProgress(downloadType, progress, Util.formatDownloadProgress(downloadedBytes, totalFileSize, downloadType));
			}

            // Called after every read that returns, including zero-byte reads.
            checkForStall();
		}
		return downloadedBytes;
	}

    /**
     * Throws only when more than 120 seconds have passed since the last write and the connectivity
     * check also fails. It first blocks in waitForInternetConnection until the connection returns,
     * then throws so that downloadWithResume reopens from the .part size. A slow but connected
     * link never triggers it.
     */
    private static void checkForStall() throws IOException {
		if (System.currentTimeMillis() - lastSuccessfulReadTime > STALL_THRESHOLD && !isInternetAvailable()) {
			logger.info("Download stalled - No internet connection detected");
			waitForInternetConnection();
			throw new IOException("Download stalled - Triggering resume");
		}
    }

    /**
     * REPLACE_EXISTING lets a resumed download overwrite a final file left by an earlier run.
     */
    private static void finalizeDownload(Path partialdownloadPath, Path localDownloadFilePath) throws IOException {
		// Rename the temporary file to its final name
		Files.move(partialdownloadPath, localDownloadFilePath, StandardCopyOption.REPLACE_EXISTING);
		logger.info("Download completed successfully!");
    }

    /**
     * Waits for the connection if the check fails. For attempts 1 to 4 it then sleeps 5 seconds
     * and returns, so the caller's loop tries again. On attempt MAX_RESUME_ATTEMPTS it shuts down
     * the watchdog and rethrows. An interrupt during the sleep also throws from inside the
     * caller's catch block, so it leaves downloadWithResume and startDownload reports a failure.
     */
    private static void handleDownloadException(IOException e, int resumeAttempts) throws IOException{
		logger.error("Download interrupted: " + e.getMessage());

		if (!isInternetAvailable()) {
			logger.info("Internet unavailable. Waiting for connection...");
			waitForInternetConnection();
		}

		if (resumeAttempts < MAX_RESUME_ATTEMPTS) {
			logger.info("Attempting to resume download. Attempt " + resumeAttempts + " of " + MAX_RESUME_ATTEMPTS);
			try {
				Thread.sleep(5000); // Wait 5 seconds between resume attempts
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw new IOException("Download interrupted during retry wait", ie);
			}
		} else {
			logger.error("Max resume attempts reached. Download failed.");
            // The controller must be set here, as its watchdog service is read directly.
            if(null != controller.watchdogService && !controller.watchdogService.isShutdown()) {
                logger.info("watchdogService exit.");
                controller.watchdogService.shutdown();
            }
			throw e;
		}
    }

	/**
	 * Tries the effective address first. The fallback is used only when it is non-null and differs
	 * from that address. Before the fallback, the CDN is marked unavailable and the .part file is
	 * deleted, so bytes from the second source are not appended to bytes from the first. Returns
	 * false when there is no usable fallback.
	 */
	public static boolean download(String s3PublicAppUrl, String localDownloadAppPath, String name, DownloadType downloadType) {
		String url = CloudImageUrls.effectiveDownloadUrl(s3PublicAppUrl);
		if (attemptDownload(url, localDownloadAppPath, name, downloadType)) {
			return true;
		}

		String fallbackUrl = CloudImageUrls.toFallbackUrl(s3PublicAppUrl);
		if (fallbackUrl != null && !fallbackUrl.equals(url)) {
			CloudImageUrls.markCdnUnavailable();
			deletePartialDownloadFile(localDownloadAppPath, name);
			logger.info("CDN unavailable, retrying from S3: " + fallbackUrl);
			return attemptDownload(fallbackUrl, localDownloadAppPath, name, downloadType);
		}

		return false;
	}

	/**
	 * The paths are joined by plain string concatenation, so localDownloadAppPath must end with a
	 * separator. For example, "/x/" and "MacDiag.zip" give "/x/MacDiag.zip" and
	 * "/x/MacDiag.zip.part". The stall clock is reset before startDownload reads the connection's
	 * length.
	 */
	private static boolean attemptDownload(String downloadUrl, String localDownloadAppPath, String name, DownloadType downloadType) {
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			Path localDownloadPath = Path.of(localDownloadAppPath + name);
			Path partialdownloadPath = Path.of(localDownloadAppPath + name + ".part");

			// Ensure the download directory exists
			Files.createDirectories(Path.of(localDownloadAppPath));
			lastSuccessfulReadTime = System.currentTimeMillis();

			try {
				return startDownload(localDownloadPath, Path.of(localDownloadAppPath), partialdownloadPath, connection, downloadType);
			} finally {
				// This first connection gave the size; the data comes over connections of its own.
				connection.disconnect();
			}
		} catch (Exception e) {
			logger.error("Download failed: " + e.getMessage());
			return false;
		}
	}

	private static void deletePartialDownloadFile(String localDownloadAppPath, String name) {
		try {
			Path partialdownloadPath = Path.of(localDownloadAppPath + name + ".part");
			if (Files.exists(partialdownloadPath)) {
				Files.delete(partialdownloadPath);
				logger.info("Deleted partial file before S3 fallback: " + partialdownloadPath);
			}
		} catch (IOException e) {
			logger.error("Error deleting partial file: " + e.getMessage());
		}
	}

	/**
	 * Logs a message for the download type and sets its state to SUCCESS. A type with no case logs
	 * an empty line, and updateProcessState leaves its state unchanged.
	 */
	private static void handleExistingDownload(DownloadType downloadType) {
		String message = switch (downloadType) {
			case MAC_APP -> "✓ Downloading APP DMG Completed";
			case OS -> "✓ Downloading OS DMG Completed";
			case PRE_BOOT -> "✓ Downloading Pre Boot Completed";
			case CLONER_APP -> "✓ Downloading Cloner App Completed";
			default -> "";
		};
		logger.info(message);
		updateProcessState(downloadType, ProcessStates.SUCCESS);
	}

	/**
	 * Only logs; startDownload returns false, and no state is changed.
	 */
	private static void handleInsufficientSpace(DownloadType downloadType) {
		if (downloadType != DownloadType.NA) {
			logger.error("⚫ Space not available");
		}
	}

	/**
	 * Builds a message for the download type, logs it with the exception text and sets the type's
	 * state to FAILED.
	 */
	private static void handleDownloadError(DownloadType downloadType, Exception ex) {
		String errorMessage = switch (downloadType) {
			case MAC_APP -> "x Downloading APP DMG Completed";
			case OS -> "x Downloading OS DMG Failed!";
			case PRE_BOOT -> "x Downloading Pre Boot Failed!";
			case CLONER_APP -> "x Downloading Cloner APP Failed";
			default -> "Download failed";
		};
		logger.error(errorMessage + ": " + ex.getMessage());
		updateProcessState(downloadType, ProcessStates.FAILED);
	}

	/**
	 * Maps each download type to its StateManager setter. A type with no case, such as NA, changes
	 * no state.
	 */
	private static void updateProcessState(DownloadType downloadType, ProcessStates state) {
		switch (downloadType) {
			case MAC_APP:
				StateManager.getInstance().setAppDmgDownloadState(state);
				break;
			case OS:
				StateManager.getInstance().setOsDmgDownloadState(state);
				break;
			case PRE_BOOT:
				StateManager.getInstance().setPreBootProcessStates(state);
				break;
			case CLONER_APP:
				StateManager.getInstance().setClonerDownloadProcessStates(state);
				break;
		}
	}

	/**
	 * Runs the macOS caffeinate command with -i, -d and -m, which block idle, display and disk
	 * sleep until the process is destroyed. If the command fails to start, the field keeps the
	 * earlier, already destroyed process.
	 */
	private static void preventSystemSleep() {
		// A caffeinate left by an earlier call is ended before the new one starts.
		allowSystemSleep();
		try {
			caffeinate = Runtime.getRuntime().exec("caffeinate -i -d -m");
			logger.info("System sleep prevention enabled during download");
		} catch (IOException e) {
			logger.error("Failed to prevent system sleep: " + e.getMessage());
		}
	}

	/**
	 * destroy ends the process, but the field is not cleared, so a later call calls destroy on the
	 * same ended process.
	 */
	private static void allowSystemSleep() {
		if (caffeinate != null) {
			caffeinate.destroy();
			logger.info("System sleep prevention disabled after download");
		}
	}

	/**
	 * Returns true without downloading when no pre-boot file is required or its file already
	 * exists in LOCAL_DOWNLOAD_OS_PATH. Otherwise it downloads directly into that folder rather
	 * than the temporary one.
	 */
	private static boolean startPreBootDownload() {

		if(SharedInstance.getInstance().getOsInfo().isPrebootRequired()) {
			logger.info("preboot name: "+SharedInstance.getInstance().getOsInfo().getPreboot_name());
			logger.info("is preboot exists: "+Files.exists(Path.of(Constants.LOCAL_DOWNLOAD_OS_PATH + SharedInstance.getInstance().getOsInfo().getPreboot_name())));
			if (!Files.exists(Path.of(Constants.LOCAL_DOWNLOAD_OS_PATH + SharedInstance.getInstance().getOsInfo().getPreboot_name()))) {
				return download("https://os-downloads.example/"+SharedInstance.getInstance().getOsInfo().getPreboot_name(), Constants.LOCAL_DOWNLOAD_OS_PATH, SharedInstance.getInstance().getOsInfo().getPreboot_name(), DownloadType.PRE_BOOT);
			}
		}
		return true;
	}

	/**
	 * Three cases. With no OTA update required and the image already present, it sets the progress
	 * to full and returns true. When an OTA update is required, it shows the OTA label and
	 * downloads even if the file exists. Otherwise it downloads. The download goes to
	 * TEMP_DOWNLOAD_PATH, and only a completed download is moved into LOCAL_DOWNLOAD_OS_PATH.
	 */
	private static boolean startOSDownload() {
		logger.info("is os exists: "+Files.exists(Path.of(Constants.LOCAL_DOWNLOAD_OS_PATH + SharedInstance.getInstance().getOsInfo().getOslink())));
		boolean isOtaRequired = Util.isOsOtaRequired(SharedInstance.getInstance().getOsInfo().getOslink());
		if(!isOtaRequired && Files.exists(Path.of(Constants.LOCAL_DOWNLOAD_OS_PATH + SharedInstance.getInstance().getOsInfo().getOslink()))) {
			ThreadUtils.runOnFxThread(()->controller.progressBarDownload.setProgress(1.0));
			return true;
		} else if (isOtaRequired) {
			ThreadUtils.runOnFxThread(()->controller.lblOsOta.setVisible(true));
		}

		// Set before the download so other code can see that an OS download is under way;
		// downloadDMG clears it.
		isDownloadingOS = true;

		MacOSInfo.OSInfo oSInfo = SharedInstance.getInstance().getOsInfo();
		boolean isDownloaded = download("https://os-downloads.example/"+oSInfo.getOslink(), Constants.TEMP_DOWNLOAD_PATH, oSInfo.getOslink(), DownloadType.OS);

		if (isDownloaded) {
			Util.moveDownloadedOsToMainDir(Constants.TEMP_DOWNLOAD_PATH, Constants.LOCAL_DOWNLOAD_OS_PATH, oSInfo.getOslink());
		}

		return isDownloaded;
	}

	/**
	 * Compares the installed MacDiag version, read from the app or by unzipping an existing zip,
	 * with the version in the OTA response. If they match ignoring case, it sets progress to full
	 * and returns true with no download. Otherwise it deletes the old zip and app on macOS and
	 * downloads a new zip from the API address, or from the fixed address when that one is empty.
	 * The caller's thread is blocked until the download ends.
	 */
	public static boolean startAPPDownload(ClonerController clonerController) {
		SharedInstance.getInstance().updateActivity();
		controller = clonerController; // Set the controller
		ThreadUtils.runOnFxThread(()->{
			controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.DOWNLOADING_APPLICATION.getKey()));
			controller.progressBarAppDownloading.setProgress(0);
		});

		logger.info("MacDiag App Downloading");

			// The OTA response and its nested data must be present. The API version is stored in
			// SharedInstance before the comparison, even when no download follows.
			String updatedVersion = SharedInstance.getInstance().getOTAResponse().getData().getMacCheck().getIntelVersion();
			String macDiagUpdateURL = SharedInstance.getInstance().getOTAResponse().getData().getMacCheck().getIntelURL();

			SharedInstance.getInstance().setMacDiagAppVersion(updatedVersion);
			// Define paths
			String appPath = Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.app";

			String currentVersion = "";
			// Check if the file is exists
			File appFile = new File(appPath);
			if (appFile.exists()) {
				currentVersion = Util.getAppVersion(Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.app");
			}
			// An empty version means no app or an unreadable one, so the zip is tried next. An
			// empty result from both forces a download, since an empty string never counts as a
			// match.
			if(currentVersion.isEmpty()) {
				currentVersion = getAppVersionFromZip();
			}
			logger.info("MacDiag currentVersion: "+currentVersion);
			logger.info("MacDiag Version from API: "+updatedVersion);

			// Check if the file is the same as updated version
			if (!currentVersion.isEmpty() && currentVersion.equalsIgnoreCase(updatedVersion)) {
				// No need to download, update progress to 100% and return true
				ThreadUtils.runOnFxThread(()->controller.progressBarAppDownloading.setProgress(1));
				return true;
			} else {
				// If update is needed, download the latest version
				ThreadUtils.runOnFxThread(()->{
					controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.DOWNLOADING_APPLICATION.getKey()));
					controller.progressBarAppDownloading.setProgress(0);
				});
				isDownloadingApp = true;
				// Deletion happens only with the macOS checker and before the download, so a
				// failed download leaves no app in place.
				if (ExternalDrive.osChecker instanceof MacOsChecker){
					Util.deleteFile(Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.zip");
					deleteApp(Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.app");
				}
				try {
					boolean isDownloaded;
					if (!StringUtil.isNullOrEmpty(macDiagUpdateURL)) {
						logger.info("Downloading App from API");
						isDownloaded = download(macDiagUpdateURL, Constants.LOCAL_DOWNLOAD_APP_PATH, "MacDiag.zip", DownloadType.MAC_APP);
					} else {
						logger.info("Downloading App from S3-URL");
						isDownloaded = download("https://cloner-assets.example/MacDiag.zip", Constants.LOCAL_DOWNLOAD_APP_PATH, "MacDiag.zip", DownloadType.MAC_APP);
					}
					return isDownloaded;
				} catch (Exception ex) {
					logger.info("Exception in downloading MacDiag App");
					ex.printStackTrace();
					boolean isDownloaded;
					isDownloaded = download("https://cloner-assets.example/MacDiag.zip", Constants.LOCAL_DOWNLOAD_APP_PATH, "MacDiag.zip", DownloadType.MAC_APP);
					return isDownloaded;
				}
			}
	}
	/**
	 * Starts the deletion and download on a new thread and returns at once. The result goes to
	 * onDownloadComplete on that thread, not on the FX thread. The cancel flag is cleared before
	 * the thread starts, so an earlier cancel does not carry over. Each call replaces
	 * clonerAppDownloadThread, so cancelClonerAppDownload reaches only the latest thread.
	 */
	public static void startClonerAPPDownload(DownloadController controller, String downloadUrl, Consumer<Boolean> onDownloadComplete) {
		downloadController = controller;
		ThreadUtils.runOnFxThread(() -> downloadController.setProgress(0));
		isClonerAppDownloadCancelled = false;
		clonerAppDownloadThread = new Thread(() -> {
			// Delete existing files
			if (ExternalDrive.osChecker instanceof MacOsChecker){
				Util.deleteFile(Constants.CLONER_DOWNLOAD_APP_PATH + "Cloner.zip");
				deleteApp(Constants.CLONER_DOWNLOAD_APP_PATH + "PhoneCheckOSCloner.app");
			}

			// Perform the download
			boolean isDownloaded = download(downloadUrl, Constants.CLONER_DOWNLOAD_APP_PATH, "Cloner.zip", DownloadType.CLONER_APP);

			// Notify completion
			onDownloadComplete.accept(isDownloaded);
		});

		clonerAppDownloadThread.start();
	}


	/**
	 * Runs rm -rf with the path as its own array element, so a path containing spaces stays a
	 * single argument. It waits for the exit code, and a non-zero code is only logged.
	 */
	private static void deleteApp(String appPath) {
		try {
			// Use 'rm -rf' command to delete the application folder
			String[] command = {"rm", "-rf", appPath};
			Process process = Runtime.getRuntime().exec(command);

			// Wait for the process to finish
			int exitCode = process.waitFor();

			// Exit code 0 indicates success
			if (exitCode == 0) {
				logger.info("MacDiag deletion successful");
				return; // Successfully deleted
			}else{
				logger.info("MacDiag deletion failed with exit code: " + exitCode);
			}
		} catch (Exception e) {
			logger.error("App deletion failed: "+e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * When MacDiag.zip exists, this extracts it into LOCAL_DOWNLOAD_APP_PATH and reads the version
	 * from the extracted app, so the call changes the folder as a side effect. Returns "" when
	 * there is no zip.
	 */
	public static String getAppVersionFromZip() {
		// When only app zip is present, not extracted...
		String currentVersion = "";
		String zipPath = Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.zip";
		// Check if the file is exists
		File zipFile = new File(zipPath);
		if (zipFile.exists()) {
			ExternalDrive.unzip(zipPath, Constants.LOCAL_DOWNLOAD_APP_PATH);
			currentVersion = Util.getAppVersion(Constants.LOCAL_DOWNLOAD_APP_PATH + "MacDiag.app");
		}
		return currentVersion;
	}

	/**
	 * Streams the zip to localPath + "/" + name, tries the fallback address when it differs from
	 * the first, then extracts the zip into localPath and deletes it. Extraction happens only
	 * after a successful stream, and every exception is only logged.
	 */
	public static void startT2Download(String localPath) {
		try {
			String downloadUrl   = "https://cloner-assets.example/phonecheckT2UnlockerMulti.zip";
			String outputName   =  "phonecheckT2UnlockerMulti.zip";

			String effectiveUrl = CloudImageUrls.effectiveDownloadUrl(downloadUrl);
			boolean streamed = streamCloudAssetToFile(effectiveUrl, localPath + "/" + outputName);
			if (!streamed) {
				String fallbackUrl = CloudImageUrls.toFallbackUrl(downloadUrl);
				if (fallbackUrl != null && !fallbackUrl.equals(effectiveUrl)) {
					CloudImageUrls.markCdnUnavailable();
					logger.info("CDN unavailable, retrying T2 download from S3: " + fallbackUrl);
					streamed = streamCloudAssetToFile(fallbackUrl, localPath + "/" + outputName);
				}
			}

			if(streamed) {
				logger.info("finally unzip T2_APP_NAME started");

				ExternalDrive.unzip(localPath + "/" + outputName, localPath);
				Files.delete(Path.of(localPath + "/" + outputName));
				logger.info("finally unzip T2_APP_NAME ended");
			}
		}
		catch (Exception exception){
			logger.error("Exception occurred:"+exception.getMessage());
		}
	}

	/**
	 * Unlike startT2Download, no separator is added, so localPath must end with one. The fallback
	 * is tried whenever it is non-null, and its result is not checked.
	 */
	public static void startRestoreScriptDownload(String localPath) {
		logger.info("startRestoreScriptDownload called");

		if (!streamCloudAssetToFile(CloudImageUrls.effectiveDownloadUrl("https://cloner-assets.example/restore.sh"), localPath + "restore.sh")) {
			String fallbackUrl = CloudImageUrls.toFallbackUrl("https://cloner-assets.example/restore.sh");
			if (fallbackUrl != null) {
				CloudImageUrls.markCdnUnavailable();
				logger.info("CDN unavailable, retrying restore script from S3: " + fallbackUrl);
				streamCloudAssetToFile(fallbackUrl, localPath + "restore.sh");
			}
		}
	}

	/**
	 * Not resumable: FileOutputStream truncates outputPath and writes the whole body.
	 * getInputStream throws for a 4xx or 5xx status, so HTTP errors count as failure here. Returns
	 * true only when the full stream was copied without an exception; the connection is always
	 * disconnected.
	 */
	private static boolean streamCloudAssetToFile(String downloadUrl, String outputPath) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(downloadUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			try (InputStream inputStream = connection.getInputStream();
				 FileOutputStream outputStream = new FileOutputStream(outputPath)) {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}
			return true;
		} catch (Exception exception) {
			logger.error("Exception occurred: " + exception.getMessage());
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Compares the usable space on the folder's file store with requiredSpace; for example, 20 GB
	 * free against 13 GB required passes. Any exception returns false, which stops the download.
	 */
	private static boolean verifySpaceBeforeDownload(Path downloadFolder, long requiredSpace, DownloadType downloadType) {
		try {
			logger.info("downloadType: " + downloadType);
			if(downloadType != DownloadType.NA) {
				logger.info("→ Verifying Space");
			}
			File downloadFolderFile = downloadFolder.toFile();
			long freeSpace = downloadFolderFile.getUsableSpace();
			logger.info("freeSpace: " + freeSpace);
			logger.info("requiredSpace: " + requiredSpace);

			return  freeSpace >= requiredSpace;

		} catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Appends the rest of an existing partial file over the given connection. The Range header
	 * starts at the partial file's size, the space check uses the connection's Content-Length, and
	 * bytes are written in append mode. Errors are printed and logged, not returned.
	 */
	private static void resumeDownload(Path partialDownloadPath, HttpURLConnection connection, DownloadType downloadType) {
		try {
			// Check the size of the partially downloaded file
			long partialFileSize = Files.size(partialDownloadPath);

			// Set the Range header to resume from where we left off
			connection.setRequestProperty("Range", "bytes=" + partialFileSize + "-");

			// Continue from here
			long totalFileSize = connection.getContentLengthLong();
			logger.info("resumeDownload downloadType: " + downloadType);
			if (!verifySpaceBeforeDownload(Path.of(Constants.DOWNLOADS_FOLDER), totalFileSize, downloadType)) {
				if(downloadType != DownloadType.NA) {
					logger.error("⚫ Space not available");
				}
				return;
			} else {
				if(downloadType != DownloadType.NA) {
					logger.info("✓ Space Verified");
				}
			}
			try (InputStream inputStream = connection.getInputStream();
				 OutputStream outputStream = Files.newOutputStream(partialDownloadPath, StandardOpenOption.APPEND)) {

				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
					// Update progress bar
					partialFileSize = Files.size(partialDownloadPath);
					long downloadedBytes = partialFileSize + bytesRead;
					double progress = (double) downloadedBytes / totalFileSize;
					updateProgress(downloadType, progress, Util.formatDownloadProgress(downloadedBytes, totalFileSize, downloadType));
				}

				int progress = (int) (partialFileSize * 100 / totalFileSize);
				ThreadUtils.runOnFxThread(()->controller.lblCurrentStatus.setText(controller.lblCurrentStatus.getText() + " (" + (progress * 100) + "%)"));

				if (downloadType == DownloadType.MAC_APP) {
					logger.info("✓ Downloading APP DMG Completed");
				} else {
					logger.info("✓ Downloading OS DMG Completed");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}

	/**
	 * Ignores fractions above 1.0, which occur when more bytes arrive than the Content-Length. The
	 * macOS types need controller, and CLONER_APP needs downloadController. OS and PRE_BOOT share
	 * progressBarDownload. Every update also refreshes the activity timestamp, and each 8 KB
	 * buffer posts one FX task.
	 */
	private static void updateProgress(DownloadType downloadType, double progress, String currentDownloadStatus) {
		if (progress > 1.0) {
			return;
		}
		// Update progress only for appropriate instance....
		if (controller == null && (downloadType == DownloadType.MAC_APP || downloadType == DownloadType.OS || downloadType == DownloadType.PRE_BOOT)) {
			return;
		}
		if (downloadType == DownloadType.MAC_APP) {
			if(progress <= 1.0) {
				ThreadUtils.runOnFxThread(()-> {
					controller.progressBarAppDownloading.setProgress(progress);
					SharedInstance.getInstance().updateActivity();
					// The label shows 99% of the fraction; for example, 0.5 gives 0.5 × 100 × 0.99
					// = 49.5, which the int cast turns into 49%. A finished download reads 99%.
					controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.DOWNLOADING_APPLICATION.getKey()) + ": " + (int) (progress * 100 * 0.99) + "% - (" + currentDownloadStatus + ")");
				});
			}
		} else if (downloadType == DownloadType.OS) {
			if(progress <= 1.0) {
				ThreadUtils.runOnFxThread(()-> {
					controller.progressBarDownload.setProgress(progress);
					SharedInstance.getInstance().updateActivity();
					controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.DOWNLOADING_OS.getKey()) + ": " + (int) (progress * 100) + "% - (" + currentDownloadStatus + ")");
				});
			}

		} else if (downloadType == DownloadType.PRE_BOOT) {
			if (progress <= 1.0) {
				ThreadUtils.runOnFxThread(()->{
					controller.progressBarDownload.setProgress(progress);
					SharedInstance.getInstance().updateActivity();
					controller.lblCurrentStatus.setText(controller.localization.getString(LocalizationKeys.DOWNLOADING_SYSTEM_FILES.getKey()) + ": " + (int) (progress * 100) + "% - (" + currentDownloadStatus + ")");
				});
			}
		} else if (downloadType == DownloadType.CLONER_APP) {
			if (progress <= 1.0 && downloadController != null) {
				ThreadUtils.runOnFxThread(() -> {
					SharedInstance.getInstance().updateActivity();
					downloadController.setProgress(progress);
				});
			}
		}
	}

	/**
	 * Lets other code set the controller for calls that take none, such as the drivers label in
	 * downloadImageAsync.
	 */
	public static void setController(ClonerController clonerController) {
		controller = clonerController;
	}

	/**
	 * The flag is checked between buffers. The interrupt also wakes the sleeps in
	 * handleDownloadException and waitForInternetConnection, but a blocking socket read in java.io
	 * is not ended by Thread.interrupt.
	 */
	public static void cancelClonerAppDownload() {
		isClonerAppDownloadCancelled = true;

		if (clonerAppDownloadThread != null) {
			clonerAppDownloadThread.interrupt();  // Interrupt the download thread
		}
	}

	/**
	 * Has no effect when downloadController is null, as on the macOS paths before a cloner-app
	 * download.
	 */
	private static void showOTAError(boolean error) {
		if(null != downloadController) {
			ThreadUtils.runOnFxThread(()->{
				downloadController.setOTAError(Localization.getInstance().getString(LocalizationKeys.INTERNET_DISCONNECTION_MSG.getKey()), error);
			});
		}
	}

	/**
	 * On the calling thread, opens a connection to compare an existing file's length with the
	 * Content-Length. If they match, it reports full progress and returns a completed future with
	 * no download. Otherwise the download runs on the common pool, overwriting the file and
	 * reporting progress only when the rounded value changes, so there are at most about 101 UI
	 * updates. Errors in the check reach the caller as RuntimeException; I/O errors in the
	 * download complete the future with false.
	 */
	public static CompletableFuture<Boolean> downloadZipFileAsync(String fileURL, String savePath, ViewHandler listener,DownloadTypeEnums downloadType) {
		File outputFile = new File(savePath);
        try {
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();
            int fileSize = connection.getContentLength();
            // Check if file already exists and has the same size
            if (outputFile.exists() && outputFile.length() == fileSize) {
                // Update progress to 100% if the file is already downloaded
                updateProgress(listener,downloadType, 1.0);
                return CompletableFuture.completedFuture(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(fileURL);
                URLConnection connection = url.openConnection();
                int fileSize = connection.getContentLength();

                File parentDir = outputFile.getParentFile();
                // Creates missing parent folders and returns false if that fails.
                if (!parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        System.err.println("Failed to create directory: " + parentDir.getAbsolutePath());
                        return false;
                    }
                }

                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(outputFile)) {

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    long totalBytesRead = 0;
                    double lastProgress = -1;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        if (fileSize > 0 && listener != null) {
                            double progress = (double) totalBytesRead / fileSize;
                            // Rounds to hundredths; for example, 1,234,567 of 10,000,000 gives
                            // 0.1234567, then round(12.34567) = 12, so 0.12.
                            progress = Math.round(progress * 100.0) / 100.0;
                            if (progress != lastProgress) {
                                updateProgress(listener,downloadType, progress);
                                lastProgress = progress;
                            }
                        }
                    }
                    return true;
                }
            } catch (IOException  e) {
                System.err.println("Download failed: " + e.getMessage());
                return false;
            }
        });
    }
    /**
     * Posts to the FX thread. Only TINYOS_DOWNLOAD and APP_DOWNLOAD have a view; other types show
     * nothing.
     */
    private static void updateProgress(ViewHandler listener, DownloadTypeEnums downloadType, double progress) {
        if (listener == null) return;
        Platform.runLater(() -> {
            switch (downloadType) {
                case TINYOS_DOWNLOAD -> listener.handleDownloadWinPProgressBarView(progress);
				case APP_DOWNLOAD -> listener.handleDownloadAppProgressBarView("Downloading Application ",progress);
            }
        });
    }


	/**
	 * Blocks until done. For TINYOS_DOWNLOAD it first asks the cloud check and may return early.
	 * It then reads the Content-Length with a HEAD request and handles an existing output file.
	 * The file is split into 10 MB ranges, downloaded by 10 threads into part_i files under a
	 * folder for each type. Failed parts are retried in rounds until all are complete, then joined
	 * in order. WinPE info is saved only after the join.
	 */
	public static void downloadImageAsync(String srcUrl, Path outputFile, DownloadTypeEnums downloadTypeEnums,ViewHandler listener,String fileName) throws IOException, InterruptedException {
		WinPeInfo cloudWinPeToSave = null;
		String winPeDownloadUrl = srcUrl;
		// For TINYOS_DOWNLOAD the given address is replaced by the image address from the OTA
		// result, and the cloud info is kept to save after assembly.
		if (downloadTypeEnums == DownloadTypeEnums.TINYOS_DOWNLOAD) {
			// Ask cloud whether an OTA update is needed
			Util.WinPeOtaResult otaResult = Util.isWinPeOtaRequired();
			// A failed cloud check sets the view to 0 and returns without downloading.
			if (otaResult.isCloudFetchFailed()) {
				logger.info("WinPE OTA check failed: " + otaResult.getError());
				if (listener != null) {
					Platform.runLater(() -> listener.handleDownloadWinPProgressBarView(0));
				}
				return;
			}
			if (!otaResult.isRequired()) {
				if (listener != null) {
					Platform.runLater(() -> {
						DownloadStatusModel.getInstance().setWinPEDownloaded(true);
						listener.handleDownloadWinPProgressBarView(100);
					});
				}
				logger.info("WinPE is up to date. Skipping download.");
				return;
			}
			// Before download, purge all prior local WinPE artifacts
			Util.purgeLocalWinPeBeforeDownload();
			winPeDownloadUrl = otaResult.getImageUrl();
			cloudWinPeToSave = otaResult.getCloudWinPe();
			logger.info("WinPE OTA required. Download URL: " + winPeDownloadUrl);
		}
		final String finalUrl = winPeDownloadUrl;
		HttpRequest headRequest = HttpRequest.newBuilder().
				method("HEAD", HttpRequest.BodyPublishers.noBody())
        	.uri(URI.create(finalUrl))
        	.timeout(Duration.ofSeconds(10))
                .build();

        HttpResponse<Void> headResponse = null;
		IOException lastHeadException = null;
		final int HEAD_MAX_RETRIES = 3;
		// Attempts 0 to 3 make four sends, one second apart. After the fourth failure it logs and
		// returns without downloading. An interrupt during the sleep propagates to the caller.
		for (int attempt = 0; attempt <= HEAD_MAX_RETRIES; attempt++) {
			try {
				headResponse = client.send(headRequest, HttpResponse.BodyHandlers.discarding());
				break;
			} catch (IOException e) {
				lastHeadException = e;
				if (attempt == HEAD_MAX_RETRIES) {
					logger.info("HEAD request failed after " + (HEAD_MAX_RETRIES + 1) + " attempts for " + finalUrl + ": " + e.getMessage());
					return;
				}
				logger.info("HEAD request failed for " + finalUrl + " (retry " + (attempt + 1) + "/" + HEAD_MAX_RETRIES + "): " + e.getMessage());
				Thread.sleep(1000);
			}
		}
		if (headResponse == null) {
			if (lastHeadException != null) {
				logger.info("Unable to fetch HEAD response for " + finalUrl + ": " + lastHeadException.getMessage());
			} else {
				logger.info("Unable to fetch HEAD response for " + finalUrl + ".");
			}
			return;
		}

		// A missing Content-Length throws RuntimeException, and a value that is not a number
		// throws NumberFormatException; both end the call before any part is requested.
		long contentLength = Long.parseLong(
				headResponse.headers().firstValue("Content-Length")
						.orElseThrow(() -> new RuntimeException("No Content-Length header"))
		);

		List<Integer> failedParts = new ArrayList<>();
		Set<Integer> completedParts = new HashSet<>();
		AtomicInteger attempt = new AtomicInteger(0);

		// Initial file existence check
		if (Files.exists(outputFile)) {

			if(null != listener){
				Platform.runLater(() -> {
					switch(downloadTypeEnums){
						case WINDOWS_DOWNLOAD ->{
							DownloadStatusModel.getInstance().setWindowsDownloaded(true);
							listener.handleOSDownloadingProgress(100,100);}
						case TINYOS_DOWNLOAD ->{
							DownloadStatusModel.getInstance().setWinPEDownloaded(true);
							listener.handleDownloadWinPProgressBarView(100);}
						case DRIVERS_DOWNLOAD -> {
							// Reads controller.localization, so the controller must be set before
							// a drivers download.
							listener.handleDownloadAppProgressBarView(controller.localization.getString(LocalizationKeys.DOWNLOADING_DRIVERS.getKey()),100.0);
						}
					}
				});
			}

			// Reads the local version from the WinDiag folder or from the one nested in winCheck.
			// When it matches the cloud version, the app is marked downloaded and the method
			// returns; listener must be non-null on this path. Otherwise the old zip and winCheck
			// folder are deleted before downloading.
			if(downloadTypeEnums == DownloadTypeEnums.APP_DOWNLOAD) {
				String localVersion = "";
				Path winDiagFolderPath = Paths.get(Constants.WIN_DIAG_DOWNLOAD_PATH+"\\WinDiag");
				Path winCheckFolderPath = Paths.get(Constants.WIN_DIAG_DOWNLOAD_PATH+"\\winCheck");
				if(Files.exists(winDiagFolderPath) && Files.isDirectory(winDiagFolderPath)){
					logger.info("WinDiag Folder Exists in Downloads");
					localVersion = Util.extractAppVersion(Constants.WIN_DIAG_DOWNLOAD_PATH + "\\WinDiag\\app\\WinDiag.cfg");
				}else if(Files.exists(winCheckFolderPath) && Files.isDirectory(winCheckFolderPath)){
					logger.info("WinCheck Folder Exists in Downloads");
					localVersion = Util.extractAppVersion(Constants.WIN_DIAG_DOWNLOAD_PATH + "\\winCheck\\WinDiag\\app\\WinDiag.cfg");
				}else{
					logger.info("No WinDiag App Folder Exists in Downloads");
				}
				String remoteVersion = CloudService.getLatestVersion(SharedInstance.getInstance().getToken(), ExternalDrive.osChecker);
				if (localVersion != null && !localVersion.isEmpty() &&
						localVersion.equalsIgnoreCase(remoteVersion)) {
					logger.info("Application is up to date. Skipping download.");
					DownloadStatusModel.getInstance().setAppDownloaded(true);
					listener.handleDownloadAppProgressBarView("Downloading Application ", 100.0);
					return;
				}
				Util.deleteFile(Constants.WIN_APP_PATH); //remove zip file
				Util.deleteFolder(Constants.WIN_CHECK_FOLDER_PATH); //remove winCheck folder
			} else if (downloadTypeEnums != DownloadTypeEnums.TINYOS_DOWNLOAD) {
				logger.info("File already exists, skipping download: " + outputFile);
				return;
			}
		}

		long chunkSize = 10 * 1024 * 1024; // 10 MB
		// Ceiling division. Example: 25 MB is 26214400 bytes; (26214400 + 10485759) / 10485760 = 3
		// parts, covering 0–10485759, 10485760–20971519 and 20971520–26214399, the last one 5 MB.
		long chunks = (contentLength + chunkSize - 1) / chunkSize;

		AtomicLong totalDownloaded = new AtomicLong(0);


		// For a type with no case below, parts are written to the working directory.
		Path partsDir = Path.of("");

		switch(downloadTypeEnums) {
			case WINDOWS_DOWNLOAD:
				partsDir = outputFile.getParent().resolve("partsOS");
				// Progress starts from the bytes of complete parts already on disk, so a resumed
				// download reports the right share. On a first run it is 0, since the folder does
				// not exist yet.
				totalDownloaded = new AtomicLong(getAlreadyDownloadedSize(partsDir, chunkSize, chunks, contentLength));
				Files.createDirectories(partsDir);
				break;
			case TINYOS_DOWNLOAD:
				partsDir = outputFile.getParent().resolve("partsWinP");
				totalDownloaded = new AtomicLong(getAlreadyDownloadedSize(partsDir, chunkSize, chunks, contentLength));
				Files.createDirectories(partsDir);
				break;
			case APP_DOWNLOAD:
				partsDir = outputFile.getParent().resolve("partsWinCheck");
				totalDownloaded = new AtomicLong(getAlreadyDownloadedSize(partsDir, chunkSize, chunks, contentLength));
				Files.createDirectories(partsDir);
				break;
			case DRIVERS_DOWNLOAD:
				partsDir = outputFile.getParent().resolve("partsDriver");
				totalDownloaded = new AtomicLong(getAlreadyDownloadedSize(partsDir, chunkSize, chunks, contentLength));
				Files.createDirectories(partsDir);
				break;
		}

		// Add already completed parts to the completedParts set
		for (int i = 0; i < chunks; i++) {
			long start = i * chunkSize;
			long end = Math.min(contentLength - 1, start + chunkSize - 1);
			Path partFile = partsDir.resolve("part_" + i);

			try {
				if (Files.exists(partFile) && Files.size(partFile) == (end - start + 1)) {
					completedParts.add(i);
					System.out.println("Found completed part before start: " + i);
				}
			} catch (IOException e) {
				System.err.println("Error checking existing part " + i + ": " + e.getMessage());
			}
		}

		// Made just before the download loop and shut down right after it, so that no error in
		// preparing or assembling the parts leaves its threads behind.
		ExecutorService executor = Executors.newFixedThreadPool(10);
		// Rounds repeat until every part index is in completedParts. There is no limit on rounds,
		// so a part that keeps failing keeps this loop and the caller running.
		while (completedParts.size() < chunks) {
			attempt.incrementAndGet();
			System.out.println("Download Attempt #" + attempt);

			List<CompletableFuture<Integer>> futures = new ArrayList<>();
			for (long i = 0; i < chunks; i++) {
				if (completedParts.contains(i)) continue;

				long start = i * chunkSize;
				long end = Math.min(contentLength - 1, start + chunkSize - 1);
				int part = (int) i;
				Path partFile = partsDir.resolve("part_" + part);

				// Skip if file exists and has correct size
				if (Files.exists(partFile) && Files.size(partFile) == (end - start + 1)) {
					System.out.println("Skipping already downloaded part: " + part);
					logger.info("Skipping already downloaded part: " + part);
					continue;
				}

				Path finalPartsDir = partsDir;
				AtomicLong finalTotalDownloaded = totalDownloaded;

				CompletableFuture<Integer> future = CompletableFuture
						.supplyAsync(() -> {
							try {
								downloadChunk(finalUrl, part, start, end, finalPartsDir, finalTotalDownloaded, contentLength,downloadTypeEnums,listener,fileName);
								return part;
							} catch (Exception e) {
								System.err.println("Part " + part + " failed: " + e.getMessage());
								logger.info("Part " + part + " failed: " + e.getMessage());
								// -1 for part 0, so that no failure reads as a completed part
								return -part - 1;
							}
						}, executor);

				futures.add(future);
			}

			// Waits for the whole round before any result is counted.
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

			failedParts.clear();
			for (CompletableFuture<Integer> future : futures) {
				int result = future.join();
				if (result >= 0) completedParts.add(result);
				else failedParts.add(-result - 1);
			}
			if (!failedParts.isEmpty()) {
				System.out.println("Retrying failed parts: " + failedParts);
				logger.info("Retrying failed parts: " + failedParts);
				// Pauses one second before a round that retries failed parts.
				CompletableFuture<Void> delay = CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
				delay.join();
			}
		}
		executor.shutdown();

		// Drivers are joined into the parent folder under fileName and their parts folder is
		// removed. Other types are joined into outputFile and keep the emptied parts folder.
		// Copying part_0 up to the last part into one open stream restores the byte order, and
		// each part is deleted after it is copied.
		if(downloadTypeEnums.equals(DownloadTypeEnums.DRIVERS_DOWNLOAD)) {
			logger.info("Path Directory for driver is: " + partsDir);
			try (OutputStream output = Files.newOutputStream(outputFile.getParent().resolve(fileName))) {
				for (int i = 0; i < chunks; i++) {
					Path part = partsDir.resolve("part_" + i);
					Files.copy(part, output);
					Files.delete(part);
				}
			}
			Files.delete(partsDir);
		} else {
			try (OutputStream output = Files.newOutputStream(outputFile)) {
				for (int i = 0; i < chunks; i++) {
					Path part = partsDir.resolve("part_" + i);
					Files.copy(part, output);
					Files.delete(part);
				}
			}
		}

		// Save WinPE info ONLY after a fully successful download —
		// interrupted/partial downloads never reach this point
		if (downloadTypeEnums == DownloadTypeEnums.TINYOS_DOWNLOAD && cloudWinPeToSave != null) {
			Util.saveLocalWinPeInfo(cloudWinPeToSave);
		}

		System.out.println("Download complete: " + outputFile);
		logger.info("Download complete: " + outputFile);
	}

	/**
	 * Counts the parts that are complete: chunkSize bytes each, the last one the rest of contentLength.
	 */
	private static long getAlreadyDownloadedSize(Path partsDir, long chunkSize, long totalChunks, long contentLength) {
		long downloaded = 0;
		for (int i = 0; i < totalChunks; i++) {
			Path part = partsDir.resolve("part_" + i);
			if (Files.exists(part)) {
				try {
					long size = Files.size(part);
					System.out.println("File Size:" + size);
					System.out.println("Chunk Size:" + chunkSize);
					// contentLength - i × chunkSize is the length of the last part; for example,
					// 26214400 - 2 × 10485760 = 5242880.
					if (size == Math.min(chunkSize, contentLength - i * chunkSize)) {
						downloaded += size;
					}
				} catch (IOException ignored) {}
			}
		}
		return downloaded;
	}

/**
 * Makes up to 6 tries, one second apart. Each try sends a Range request that writes the body
 * straight into the part file, with a 10-second response timeout and a 5-minute limit on the whole
 * exchange. A 200 or 206 status adds the file's size to the shared total and reports the
 * percentage. After 6 failed tries it throws, and the caller's task turns that into a negative
 * result.
 */
private static void downloadChunk(
	String finalUrl,
	int part,
	long start,
	long end,
	Path partsDir,
	AtomicLong totalDownloaded,
	long contentLength,
	DownloadTypeEnums downloadTypeEnums,
	ViewHandler listener,
	String fileName
	) {
    int retries = 0;
    int maxRetries = 6;
    Path partFile = partsDir.resolve("part_" + part);

    while (retries < maxRetries) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(finalUrl))
                    .timeout(Duration.ofSeconds(10))
                    .header("Range", "bytes=" + start + "-" + end)
                    .build();
    System.out.println("Requesting for " + partFile);
	CompletableFuture<HttpResponse<Path>> future = client
		.sendAsync(request,HttpResponse.BodyHandlers.ofFile(partFile))
		.orTimeout(5, TimeUnit.MINUTES)
		.exceptionally(ex -> {
			if (ex.getCause() instanceof HttpTimeoutException) {
			System.err.println("Request timed out occured for"+request.headers().firstValue("Range"));
			logger.info("Request timed out occured for "+request.headers().firstValue("Range"));
			} else {
			System.err.println("Request failed: " + ex);
			logger.info("Request failed: " + ex);
			}
			return null;
		});
	HttpResponse<Path> response = future.join();

			// Success is judged by the status alone, and the part's size on disk is what is added
			// to the total.
			if (response != null && (response.statusCode() == 206 || response.statusCode() == 200)) {
					long downloaded = Files.size(partFile);
                // The AtomicLong lets parallel parts add to the total without losing updates.
                // Example: 20971520 of 26214400 bytes gives 80.0%. The listener is called on the
                // pool thread, not through Platform.runLater.
                long total = totalDownloaded.addAndGet(downloaded);
				double percent = total * 100.0 / contentLength;
				System.out.println("Percent : "+percent+" of "+total);
				logger.info("Percent : "+percent+" of "+total);
				if(null != listener){
					switch(downloadTypeEnums) {
						case WINDOWS_DOWNLOAD -> listener.handleOSDownloadingProgress(percent, total);
						case TINYOS_DOWNLOAD -> listener.handleDownloadWinPProgressBarView(percent);
						case APP_DOWNLOAD -> listener.handleDownloadAppProgressBarView("Downloading Application ",percent);
						case DRIVERS_DOWNLOAD -> listener.handleDownloadAppProgressBarView("Downloading system drivers ",percent);
					}
				}

				System.out.printf("Part %d downloaded (%d bytes). Total: %d bytes (Attempt %d)%n",
						part, downloaded, total, retries + 1);
				return; // success
            } else {
                System.err.printf("Attempt %d: Failed with status %d for part %d%n",retries + 1,
                        response != null ? response.statusCode() : -1, part);
            }
        } catch (Exception e) {
			System.err.printf("Attempt %d: Exception while downloading part %d: %s%n",retries + 1, part, e.getMessage());
			logger.info("Attempt %d: Exception while downloading part %d: %s%n"+(retries + 1) + " "+part+ " "+e.getMessage());
		}

        // Reached after a bad status, a null response or an exception; each counts as one try.
        retries++;

		CompletableFuture<Void> delay = CompletableFuture.runAsync(() -> {},
				CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
			delay.join();
    }
	logger.info("Failed to download part " + part + " after "+maxRetries+" attempts");
    // Carries no cause. The supplyAsync task that called this catches it and returns the encoded
    // failure.
    throw new CompletionException("Failed to download part " + part + " after "+maxRetries+" attempts", null);
}


}
