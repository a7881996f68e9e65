/*
 * Builds and sends one POST or GET over HttpURLConnection and keeps the status code and body for
 * the caller to inspect. setup fills the body, app-key path and POST method from an ApiRequest;
 * execute then sends it, and the is* checks read the stored responseCode. A POST carries two auth
 * headers: a time taken from the body's request_datetime and a checksum keyed by an hour-rotated
 * secret, so createAuthTime must run before the checksum is made. The body is written as plain
 * JSON or as encrypted text, chosen by the URL.
 */
package io.selvedex.sdk.network;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.payload.ApiRequest;
import io.selvedex.sdk.utils.EncryptionUtils;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 통신을 위한 클래스입니다.
 */
public final class HttpRequest {

    /**
     * Compared with RequestMethod constants; left at 0 when setup is not called, which execute
     * treats as POST.
     */
    public int method;
    public String url;

    private JSONObject body;
    /**
     * Null until the first read; lines are joined without their line breaks.
     */
    private StringBuilder responseBody;
    /**
     * Set by createAuthTime and read right after it for the checksum header.
     */
    private String authKey;
    /**
     * Starts at 0; if no code is ever read, none of the is* checks accept it, so the caller lands
     * in its generic failure branch.
     */
    int responseCode;
    private Context context;
    private DataRegistry prefs;

    /**
     * 생성자
     */
    public HttpRequest(DataRegistry prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    private String createAuthTime(JSONObject jsonObject) {

        Date timezone = null;
        SimpleDateFormat sdf = EnvironmentUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            // Falls back to the current time when common.request_datetime is missing, not a string
            // or unparsable; the fallback sits in finally so timezone is never null afterwards.
            if (jsonObject.has("common")) {
                JSONObject common = jsonObject.getJSONObject("common");
                if (common.has("request_datetime")) {
                    Object depth = common.get("request_datetime");
                    if (depth instanceof String) {
                        timezone = sdf.parse((String) depth);
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (timezone == null) {
                timezone = new Date();
            }
        }

        DateFormat sdfg = EnvironmentUtils.createDateFormat("HH");
        String key = prefs.getString(StorageKey.STRING_SECRETKEY, "");
        // The offset is (41454 + 49 × hour) mod 32, always 0 to 31: hour 0 gives 14, hour 1 gives
        // 31, hour 2 gives 16, hour 3 gives 1, each hour adding 17 modulo 32.
        int hour = Integer.parseInt(sdfg.format(timezone));
        // 요청 시각의 시(hour)에 따라 인증 키를 회전합니다.
        int depthzone = (int) ((int) ((41454 + (hour * 49)) % 32));

        String combined = key + (EncryptionUtils.decode(String.valueOf(new char[]{'c', '2', 'd', 'l', 'a', '3', 'J', 'z', 'b', 'X', 'R', 'i', 'Y', 'Q', '=', '='})));
        // Rotates the combined string left by the offset, e.g. offset 2 turns "abcdef" into
        // "cdefab"; substring throws if the string is shorter than the offset.
        authKey = combined.substring(depthzone) + combined.substring(0, depthzone);

        // Returns the same instant that chose the key, so the time header and the checksum agree.
        return sdf.format(timezone);
    }

    private HttpURLConnection openConnection(String urlStr) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
        // One-minute read and connect timeouts; a timeout surfaces as an IOException caught by the
        // caller.
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);

        if (urlStr.startsWith("https")) {
            prepareHttps();
        }

        return connection;
    }

    /**
     * HTTP POST 로 전송합니다.
     */
    private void sendPost(JSONObject body, String url) {
        try {
            // Pretty-prints the body only for URLs on the development server.
            if (url.contains("devserver.example")) {
                AbxLog.d(body.toString(4), true);
                AbxLog.d(url, true);
            }
        } catch (JSONException e) {
            AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        }

        HttpURLConnection connection = null;

        try {
            connection = openConnection(url);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("User-Agent",
                    (String.format("ExampleVendor/%s (Android %s; U; %s Build/%s)",
                            "2.1.2.5",
                            prefs.getString(StorageKey.STRING_OS, null),
                            prefs.getString(StorageKey.STRING_MODEL, null),
                            prefs.getString(StorageKey.STRING_BUILD_ID, null))));
            // Only URLs containing opengdpr_requests or inappmessage get plain JSON; every other
            // URL gets encrypted text sent as octet-stream.
            String contentType = url.contains("opengdpr_requests") || url.contains("inappmessage") ? "application/json; charset=utf-8" : "application/octet-stream; charset=utf-8";
            connection.setRequestProperty("Content-Type", contentType);
            // Redirects are not followed, so a 3xx becomes the final code and counts as neither
            // success nor retryable.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("abx-auth-time", createAuthTime(body));
            // The checksum is always over the MD5 of the encrypted body, even when the plain JSON
            // is what gets written.
            String hash = EnvironmentUtils.makeChecksum(authKey, md5Hex(EncryptionUtils.encrypt(body.toString())));
            connection.setRequestProperty("abx-auth-cs", hash);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));

            bufferedWriter.write(contentType.contains("json") ? body.toString() : EncryptionUtils.encrypt(body.toString()));
            bufferedWriter.flush();
            bufferedWriter.close();

            responseBody = new StringBuilder();
            // getResponseCode blocks until the server answers, up to the read timeout.
            responseCode = connection.getResponseCode();

            InputStream stream;
            // Non-2xx bodies are read from the error stream, so the server's message is still
            // returned; an answer with no body has no error stream and reads as empty.
            if (200 <= responseCode && responseCode <= 299) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0])));

            String line;
            while ((line = in.readLine()) != null) {
                responseBody.append(line);
            }

            in.close();

        } catch (IOException e) {
            // The exception is only logged; responseBody keeps its previous value, null on a first
            // call, so execute then returns null.
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void prepareHttps() {
        // HTTPS 연결에 대한 추가 설정은 없습니다.
    }

    /**
     * API 요청의 본문과 앱 키로 채운 경로로 POST 요청을 준비합니다.
     */
    public final HttpRequest setup(ApiRequest apiRequest) throws JSONException {

        // The path is a format string that receives the app key read from prefs.
        String appKey = prefs.getString(StorageKey.STRING_APPKEY, null);
        this.body = apiRequest.toJson();
        this.url = String.format(apiRequest.getPath(), appKey);
        this.method = RequestMethod.POST;
        return this;
    }

    public final String execute() {

        // GET sends the stored url with no body and no auth headers; any other method goes through
        // sendPost.
        if (method == RequestMethod.GET) {

            String urlString = url;

            HttpURLConnection connection = null;

            try {
                connection = openConnection(urlString);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);

                responseBody = new StringBuilder();
                responseCode = connection.getResponseCode();

                InputStream stream;
                if (200 <= responseCode && responseCode <= 299) {
                    stream = connection.getInputStream();
                } else {
                    stream = connection.getErrorStream();
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0])));

                String line;
                while ((line = in.readLine()) != null) {
                    responseBody.append(line);
                }
                in.close();
            } catch (IOException e) {
                AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            sendPost(body, url);
        }

        // Null only when no response was ever read; an empty body gives an empty string.
        if (responseBody != null) {
            return responseBody.toString();
        } else {
            return null;
        }
    }

    public final boolean isSuccess() {
        return 200 <= responseCode && responseCode < 300;
    }

    public final boolean isRetryableError() {
        // 404 or 501 to 599; 500 itself falls through to the generic failure branch of the caller.
        return responseCode == 404 || (500 < responseCode && responseCode < 600);
    }

    public final boolean isBadRequest() {
        return responseCode == 400;
    }


    /**
     * Uppercase hex of the MD5 digest, two digits per byte, 32 characters in all; bytes use the
     * platform default charset, and the input comes back unchanged if MD5 is unavailable.
     */
    private static String md5Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(String.format("%02X", 0xFF & messageDigest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            return input;
        }
    }
}
