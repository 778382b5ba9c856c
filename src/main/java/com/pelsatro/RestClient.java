package com.pelsatro;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client REST basé sur OkHttp.
 *
 * - Client OkHttp statique partagé (connection pool réutilisable)
 * - Content-Type JSON explicite sur le body POST/PUT/PATCH
 * - Retry automatique sur IOException (MAX_RETRIES retries) ; un POST/PATCH
 *   n'est renvoyé que si la connexion a échoué (achat, recharge jamais doublés)
 * - buildRequest() appelé une fois par tentative
 * - Timeouts : connect 30s, read/write 45s
 * - Réponse limitée à 10 Mo
 */
@SuppressWarnings("unused")
public class RestClient {

    // ========================================
    // Connection pool partagé
    // ========================================
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * One client shared by every RestClient instance, so all requests reuse the same connection
     * pool and the same timeouts.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build();

    // ========================================
    // Retry
    // ========================================
    private static final int MAX_RETRIES    = 2;        // 2 retries → 3 tentatives au total
    /**
     * The wait grows linearly. Attempt 1 waits 1 s and attempt 2 waits 2 s, so three failed tries
     * sleep 3 s on top of the timeouts.
     */
    private static final long RETRY_DELAY_MS = 1_000L;  // délai de base, multiplié par le numéro de tentative

    // ========================================
    // Types internes
    // ========================================
    public enum RequestMethod {
        GET, POST, PUT, PATCH, DELETE
    }

    private final String url;
    private final List<Header> headers = new ArrayList<>();
    private final List<Param>  params  = new ArrayList<>();

    private String jsonBody;
    /**
     * These hold "" and -1 until a call gets a response. They keep the last call's values if the
     * instance is executed again.
     */
    private String response     = "";
    private int    responseCode = -1;

    // ========================================
    // Constructeur
    // ========================================
    public RestClient(String url) {
        this.url = url;
    }

    // ========================================
    // Setters
    // ========================================
    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    public void addParam(String name, String value) {
        params.add(new Param(name, value));
    }

    // ========================================
    // Résultats
    // ========================================
    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    // ========================================
    // JSON body
    // ========================================
    public void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    // ========================================
    // execute() — envoi de la requête avec retries
    // ========================================
    public void execute(RequestMethod method) throws IOException {
        // GET and DELETE carry params in the query string. POST, PUT and PATCH send them in the
        // body, unless a JSON body is set.
        boolean useQueryParams = (method == RequestMethod.GET
                               || method == RequestMethod.DELETE);
        String requestUrl = buildUrl(useQueryParams);

        IOException lastException = null;

        // Attempt 0 is the first send, so the loop runs at most MAX_RETRIES + 1 = 3 times.
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and keeps the earlier failure as
                    // the cause.
                    Thread.currentThread().interrupt();
                    throw new IOException(
                            "Request interrupted: " + method + " " + requestUrl,
                            lastException);
                }
            }

            // buildRequest() appelé à chaque tentative pour créer un
            // nouvel objet RequestBody.
            Request request = buildRequest(method);

            // try-with-resources closes the response on every path, returning the connection to
            // the pool.
            try (Response resp = httpClient.newCall(request).execute()) {
                // Any HTTP status, including 4xx and 5xx, ends the loop as success. Only an
                // IOException leads to another attempt.
                responseCode = resp.code();
                if (resp.body() != null) {
                    // Réponse > 10 Mo rejetée
                    if (resp.body().contentLength() > 10 * 1024 * 1024) {
                        throw new IOException("Response too large");
                    }
                    response = resp.body().string();
                } else {
                    response = "";
                }
                return; // ✅ succès
            } catch (IOException e) {
                lastException = e;
                // une requête non idempotente peut avoir été reçue : pas de nouvel envoi
                if ((method == RequestMethod.POST || method == RequestMethod.PATCH)
                        && !(e instanceof ConnectException || e instanceof UnknownHostException)) {
                    break;
                }
            }
        }

        // Message d'erreur avec méthode HTTP et URL
        throw new IOException("Request failed: " + method + " " + requestUrl, lastException);
    }

    // ========================================
    // buildRequest() — construit l'objet Request OkHttp
    // Appelé par execute() à chaque tentative.
    // ========================================
    private Request buildRequest(RequestMethod method) {
        // Must use the same GET/DELETE rule as execute(), so the URL in error messages is the one
        // sent.
        boolean useQueryParams = (method == RequestMethod.GET
                               || method == RequestMethod.DELETE);

        Request.Builder builder = new Request.Builder()
                .url(buildUrl(useQueryParams));

        for (Header h : headers) {
            // addHeader appends, so a name added twice is sent twice.
            builder.addHeader(h.name, h.value);
        }

        switch (method) {
            case POST:
            case PUT:
            case PATCH:
                // PUT also gets a body. Without JSON or params it is an empty one.
                builder.method(method.name(), buildRequestBody());
                break;
            case DELETE:
                builder.delete();
                break;
            case GET:
            default:
                // GET : les params sont dans l'URL via buildUrl(true)
                break;
        }

        return builder.build();
    }

    private String encodeParam(String value) {
        try {
            // URLEncoder uses form encoding, where a space becomes "+". A literal "+" is already
            // "%2B", so only spaces change: "a b+c" → "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            throw new RuntimeException("UTF-8 encoding failed", e);
        }
    }

    // ========================================
    // buildUrl() — ajoute les params en query string si demandé
    // ========================================
    private String buildUrl(boolean useQueryParams) {
        if (useQueryParams && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder(url);
            if (!url.contains("?")) {
                sb.append("?");
            } else if (!url.endsWith("?") && !url.endsWith("&")) {
                sb.append("&");
            }

            for (int i = 0; i < params.size(); i++) {
                if (i > 0) sb.append("&");
                Param p = params.get(i);
                // Only values are encoded. Names are appended as given.
                sb.append(p.name).append("=").append(encodeParam(p.value));
            }
            return sb.toString();
        }
        return url;
    }

    // ========================================
    // buildRequestBody() — JSON, formulaire ou body vide
    // ========================================
    private RequestBody buildRequestBody() {
        // A JSON body takes precedence over params. A blank or whitespace-only body counts as
        // absent, and params are then sent as a form.
        if (jsonBody != null && !jsonBody.trim().isEmpty()) {
            // OkHttp envoie Content-Type: application/json; charset=utf-8
            return RequestBody.create(jsonBody, JSON);

        } else if (!params.isEmpty()) {
            // FormBody encodes names and values itself, so encodeParam is not applied here.
            FormBody.Builder builder = new FormBody.Builder(StandardCharsets.UTF_8);
            for (Param p : params) {
                builder.add(p.name, p.value);
            }
            return builder.build();

        } else {
            // Body vide : POST/PUT/PATCH exigent un body non nul
            return RequestBody.create("", null);
        }
    }

    // ========================================
    // Classes internes
    // ========================================
    private static class Header {
        final String name;
        final String value;
        Header(String name, String value) {
            this.name  = name;
            this.value = value;
        }
    }

    private static class Param {
        final String name;
        final String value;
        Param(String name, String value) {
            this.name  = name;
            this.value = value;
        }
    }
}
