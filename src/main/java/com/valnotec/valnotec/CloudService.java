package com.valnotec.valnotec;

import com.google.gson.Gson;
import com.valnotec.valnotec.model.AppVersion;
import com.valnotec.valnotec.model.MacOSInfo;
import com.valnotec.valnotec.model.OTAResponse;
import com.valnotec.valnotec.oschecker.OsCheckerStrategy;
import com.valnotec.valnotec.oschecker.WindowsOsChecker;
import com.valnotec.valnotec.utils.CloudImageUrls;
import com.valnotec.valnotec.utils.Constants;
import com.valnotec.valnotec.utils.MacOSInfoMapper;
import com.valnotec.valnotec.utils.SharedInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/**
 * Cloud Service for making API calls.
 *
 * **/
public class CloudService {
    /**
     * Used for both connect and read on the OTA request only. Login and version requests set no
     * timeout.
     */
    private static final int TIMEOUT_MS = 90_000;
    private static final int MAX_RETRIES = 3;

    static ClonerLogger logger = ClonerLogger.getInstance();

    private enum LoginAttempt {
        SUCCESS,
        FAILED
    }

    /**
     * POST request, will validate username and password for login.
     *
     * Tries the default server first; if all 3 retries fail,
     * tries the EU server the same way.
     */
    public static boolean authenticate(Map<String, String> credentials) {
        logger.info("[API] Login started — trying default server: " + Constants.BASE_URL);

        String apiUrl = Constants.BASE_URL + Constants.LOGIN_URL;
        if (tryLogin(apiUrl, credentials) == LoginAttempt.SUCCESS) {
            logger.info("[API] Login successful — base URL: " + Constants.BASE_URL);
            Constants.updateBaseUrl(Constants.BASE_URL);
            return true;
        }

        logger.info("[API] US login failed after " + MAX_RETRIES + " attempts, switching to EU server");
        apiUrl = Constants.EU_BASE_URL + Constants.LOGIN_URL;
        if (tryLogin(apiUrl, credentials) == LoginAttempt.SUCCESS) {
            logger.info("[API] Login successful — base URL: " + Constants.BASE_URL);
            Constants.updateBaseUrl(Constants.EU_BASE_URL);
            return true;
        }

        logger.error("[API] Login failed on EU server after " + MAX_RETRIES + " attempts");
        return false;
    }

    /**
     * Attempts login up to MAX_RETRIES times against the given URL.
     * Returns SUCCESS on the first successful attempt, FAILED after all retries are exhausted.
     */
    private static LoginAttempt tryLogin(String apiUrl, Map<String, String> credentials) {
        // The region label comes from the current base URL, not from apiUrl.
        String region = Constants.EU_BASE_URL.equals(Constants.BASE_URL) ? "EU" : "US";
        for (int i = 0; i < MAX_RETRIES; i++) {
            logger.info(String.format("[API] Login attempt %d/%d on %s server: %s", i + 1, MAX_RETRIES, region, apiUrl));
            HttpURLConnection connection = null;
            try {
                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                String requestBody = buildRequestBody(credentials);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = connection.getResponseCode();
                logger.info("[API] Login response code: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String responseBody = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    logger.info("Response Body length: " + responseBody.length());
                    // The text is checked for "token" before it is parsed, so a 200 body without
                    // it counts as a failed attempt and is retried.
                    if (responseBody.contains("token")) {
                        JSONObject json = new JSONObject(responseBody);
                        String token = json.getString("token");
                        // The token is stored even when empty, but only a non-empty token ends the
                        // retries with SUCCESS.
                        SharedInstance.getInstance().setToken(token);
                        if (!token.isEmpty()) {
                            return LoginAttempt.SUCCESS;
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    logger.error("[API] Login failed on " + region + " server — invalid credentials (401)");
                } else {
                    logger.error("[API] Login failed on " + region + " server — unexpected response code " + responseCode);
                }
            } catch (Exception exception) {
                logger.error("[API] Login failed — " + exception.getMessage());
                exception.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (i < MAX_RETRIES - 1) {
                sleepBeforeRetry();
            }
        }
        return LoginAttempt.FAILED;
    }

    private static String buildRequestBody(Map<String, String> data) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // quote() escapes the text so credentials cannot break the JSON
            builder.append(JSONObject.quote(entry.getKey()))
                    .append(":")
                    .append(JSONObject.quote(entry.getValue()))
                    .append(",");
        }
        // Removes the comma left after the last entry. For example, {"a":"1","b":"2",} becomes
        // {"a":"1","b":"2"}.
        builder.deleteCharAt(builder.length() - 1);
        builder.append("}");
        // Only the keys are logged, so credential values stay out of the log.
        logger.info("Request Body keys: " + data.keySet());
        return builder.toString();
    }

    /**
     * Returns "" when the request or parsing fails, so callers must treat an empty string as
     * "unknown".
     */
    public static String getLatestVersion(String token, OsCheckerStrategy osChecker) {
        SharedInstance.getInstance().updateActivity();
        String version = "";
        String url = Constants.APP_VERSION_URL;
        logger.info("[API] Get version request: " + url);
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("token_user", token);
            int responseCode = con.getResponseCode();
            logger.info("[API] Get version response code: " + responseCode);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            JSONObject jsonObject = new JSONObject(response.toString());
            JSONObject data = jsonObject.getJSONObject("data");
            AppVersion winCheckVersion = new Gson().fromJson(data.toString(), AppVersion.class);
            // Windows reads the win-check build through the AppVersion mapping. Every other OS
            // reads the "build" field of "data" directly.
            if(osChecker instanceof WindowsOsChecker) {
                version = winCheckVersion.getWinCheckBuild();
            } else {
                version = data.getString("build");
            }
            logger.info(response.toString());
            logger.info("[API] Get version completed successfully — build: " + version);

        } catch (Exception e) {
            logger.error("[API] Get version failed — " + e.getMessage());
            e.printStackTrace();
        }
        return version;
    }


    public static void getOTAResponse(String token) {
        HttpURLConnection con = null;
        String url = Constants.OTA_URL;
        logger.info("[API] OTA request: " + url);
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("token_user", token);
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);

            int responseCode = con.getResponseCode();
            logger.info("[API] OTA response code: " + responseCode);

            // On non-200 responses the error stream is read so the server's body still reaches the
            // log. getErrorStream() can return null, which leaves responseStr empty.
            InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK
                    ? con.getInputStream()
                    : con.getErrorStream();

            String responseStr = "";
            if (inputStream != null) {
                try (InputStream stream = inputStream) {
                    responseStr = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            logger.info("OTA response: " + responseStr);

            // The shared OTA response is replaced only on 200. On any other code or exception, the
            // previous value stays in SharedInstance.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                OTAResponse otaResponse = new Gson().fromJson(responseStr, OTAResponse.class);
                SharedInstance.getInstance().setOTAResponse(otaResponse);
                logger.info("[API] OTA completed successfully");
            } else {
                logger.error("[API] OTA failed — response code " + responseCode);
            }
        } catch (Exception e) {
            logger.error("[API] OTA failed — " + e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Runs on the common ForkJoinPool. Failures complete the future with null rather than
     * exceptionally, so callers must check for null.
     */
    public static CompletableFuture<MacOSInfo> getOsInfoList() {
        logger.info("getOsInfoList called");

        // Create and return a CompletableFuture associated with the task
        return CompletableFuture.supplyAsync(() -> {
            try {
                String listUrl = CloudImageUrls.effectiveDownloadUrl(Constants.S3_PUBLIC_OS_LIST);
                String response = fetchOsListResponse(listUrl);
                if (response == null) {
                    String fallbackUrl = CloudImageUrls.toFallbackUrl(Constants.S3_PUBLIC_OS_LIST);
                    // The fallback is tried only when it is a different URL. The CDN is marked
                    // unavailable first, so later URLs resolved through CloudImageUrls can take
                    // that into account.
                    if (fallbackUrl != null && !fallbackUrl.equals(listUrl)) {
                        CloudImageUrls.markCdnUnavailable();
                        logger.info("CDN unavailable, retrying OS list from S3: " + fallbackUrl);
                        response = fetchOsListResponse(fallbackUrl);
                    }
                }
                if (response == null) {
                    return null;
                }
                logger.info("OS list response: " + response);
                MacOSInfo macOSInfo = MacOSInfoMapper.parseAndTransformJson(response);
                logger.info("macOsInfo : " + macOSInfo.toString());
                return macOSInfo;
            } catch (Exception e) {
                logger.error("Unexpected exception occurred: " + e.getMessage());
                return null;
            }
        });
    }

    private static String fetchOsListResponse(String listUrl) {
        HttpURLConnection con = null;
        try {
            URL obj = new URL(listUrl);
            con = (HttpURLConnection) obj.openConnection();
            // Shorter limits than the API calls: 10 s to connect and 30 s to read.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            logger.info("Response Code: " + responseCode);
            // Any non-2xx code is treated like an I/O failure and returns null, which lets the
            // caller try the fallback URL.
            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder responseBody = new StringBuilder();
            String inputLine;
            // Lines are joined without separators. This is harmless for JSON but drops newlines
            // inside the body.
            while ((inputLine = in.readLine()) != null) {
                responseBody.append(inputLine);
            }
            in.close();
            return responseBody.toString();
        } catch (IOException e) {
            logger.error("Exception: " + e.getMessage());
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static void sleepBeforeRetry() {
        try {
            // Fixed 2 s pause between login attempts. An interrupt only cuts the pause short and
            // is logged.
            Thread.sleep(2000);
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error(exception.getMessage());
        }
    }
}
