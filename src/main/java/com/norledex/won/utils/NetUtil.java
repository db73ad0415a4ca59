/*
 * Sends HTTP GET and POST requests through one shared OkHttp client. A static initializer builds
 * that client once, with the platform's default certificate trust and hostname checks and a cookie
 * jar keyed by host. Every public method turns a relative path into an absolute URL through
 * urlBuild and adds an "agent" header. The variants that take cmap also add headers parsed from
 * JSON object text. Bodies go out as JSON, as URL-encoded forms built from query-string or
 * JSON-object text, or as multipart forms that can carry one file. Methods returning String or
 * byte[] block on execute and return the raw body; methods taking a Callback enqueue the call, and
 * all of them share cookieStore, so cookies set by any response are replayed to that host.
 */
package com.norledex.won.utils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
    final private static String host = "https://app.example";
    /**
     * Content type for every postJson body; the body strings are sent exactly as given, without
     * being parsed or checked.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Cookies keyed by host name only, so every path and port on one host shares one list; a
     * response replaces the cookies of the names it sets and keeps the others.
     */
    private static final HashMap<String,List> cookieStore = new HashMap<>();
    /**
     * Single client shared by every request method and assigned only in the static block below, so
     * all calls share its connection pool, timeouts and cookie jar.
     */
    static OkHttpClient okHttpClient;
    Interceptor appInterceptor = new Interceptor() {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            return chain.proceed(request);
        }
    };
    static int count=0;
    static {
        try {

            // OkHttp's sslSocketFactory overload takes the trust manager alongside the factory, so
            // one manager is built here and passed to both.
            X509TrustManager x509TrustManager = getTrustManager();
            // Connect and read time out after 30 seconds and writes after 600, so a large request
            // body has far longer to send than a response has to start; OkHttp retries failed
            // connections.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(600, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .cookieJar(new CookieJarImpl())
                    .sslSocketFactory(getSSLSocketFactory(x509TrustManager), x509TrustManager)
                    .hostnameVerifier(getHostnameVerifier())
                    .build();
        }  catch (Exception e) {

        }
    }
    public static String get(String url) throws IOException {
        return getx(url,null);
    }
    /**
     * Blocking GET. cmap is optional JSON object text whose keys each become an extra header.
     * Headers.Builder.add appends, so a key named agent gives a second agent header. Text not
     * wrapped in braces is ignored, and a parse failure keeps only the headers added before it.
     */
    public static String getx(String url,String cmap) throws IOException {
        Headers.Builder hblder = new Headers.Builder();
        hblder.add("agent", "SoonWon");
        if(cmap!=null&&cmap.startsWith("{")&&cmap.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(cmap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    hblder.add(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }
        Headers headers = hblder.build();
        Request request = new Request.Builder().get().url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(request);
        // execute blocks the calling thread, so this cannot run on Android's main thread. Only
        // transport failures throw IOException; a non-2xx response still returns its body text.
        Response response = newCall.execute();
        // string() reads the whole body into memory and closes it, which frees the connection.
        return response.body().string();
    }
    /**
     * Same request as get(String) without cmap headers, returning the body as raw bytes for binary
     * content.
     */
    public static byte[] getBytes(String url) throws IOException {
        Headers headers = new Headers.Builder().add("agent", "SoonWon").build();
        Request request = new Request.Builder().get().url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(request);
        Response response = newCall.execute();
        return response.body().bytes();
    }
    /**
     * Asynchronous GET: enqueue returns at once and the callback runs on an OkHttp worker thread,
     * not the UI thread. The callback must close the response it receives.
     */
    public static void get(String url,Callback callback){
        Headers headers = new Headers.Builder().add("agent", "SoonWon").build();
        Request request = new Request.Builder().get().url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(request);
        newCall.enqueue(callback);
    }

    /**
     * Asynchronous JSON POST with only the agent header; failures reach callback.onFailure rather
     * than being thrown here.
     */
    public static void postJson(String url,String body,Callback callback) throws IOException {
        Headers headers = new Headers.Builder()
                .add("agent", "SoonWon")
                .build();
        Request request = new Request.Builder().post(RequestBody.create(JSON, body)).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(request);
        newCall.enqueue(callback);
    }
    public static String postJson(String url,String body) throws IOException {
        // The cast picks the String cmap overload over the Callback one, which a bare null would
        // make ambiguous.
        return postJson(url,body,(String) null);
    }
    /**
     * Blocking JSON POST; cmap adds one header per key, as in getx.
     */
    public static String postJson(String url,String body,String cmap) throws IOException {
        Headers.Builder hblder = new Headers.Builder();
        hblder.add("agent", "SoonWon");
        if(cmap!=null&&cmap.startsWith("{")&&cmap.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(cmap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    hblder.add(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }
        Headers headers = hblder.build();
        Request request = new Request.Builder().post(RequestBody.create(JSON, body)).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(request);
        Response response = newCall.execute();
        return response.body().string();
    }
    /**
     * Asynchronous counterpart of the blocking postJson with cmap; the response and any failure go
     * to callback.
     */
    public static void postJson(String url,String body,String cmap,Callback callback) throws IOException {
        Headers.Builder hblder = new Headers.Builder();
        hblder.add("agent", "SoonWon");
        if(cmap!=null&&cmap.startsWith("{")&&cmap.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(cmap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    hblder.add(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }
        Headers headers = hblder.build();
        Request request = new Request.Builder().post(RequestBody.create(JSON, body)).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(request);
        newCall.enqueue(callback);
    }
    /**
     * Form POST from query-string text: "a=1&b=x=y" gives fields a=1 and b=x=y, because each pair
     * splits at its first '='. Pairs with no '=' or starting with '=' are dropped. FormBody.add
     * percent-encodes, so values must be raw, not already encoded.
     */
    public static void post(String url, String body,Callback callback) {
        Headers headers = new Headers.Builder()
                .add("agent", "SoonWon")
                .build();
        Request.Builder request = new Request.Builder();
        FormBody.Builder builder = new FormBody.Builder();
        String[] strings = body.split("&");
        for (String kv:strings) {
            int i = kv.indexOf("=");
            if(i>0){
                String k = kv.substring(0,i);
                String v = kv.substring(i+1);
                builder.add(k,v);
            }
        }
        FormBody formBody = builder.build();
        Request build = request.post(formBody).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(build);
        newCall.enqueue(callback);
    }
    public static String post(String url, String body) throws IOException {
        return postx(url,body,null);
    }
    /**
     * Blocking form POST. body may be JSON object text, whose keys become fields, or query-string
     * text parsed as in the Callback post.
     */
    public static String postx(String url, String body,String cmap) throws IOException {
        Headers.Builder hblder = new Headers.Builder();
        hblder.add("agent", "SoonWon");
        if(cmap!=null&&cmap.startsWith("{")&&cmap.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(cmap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    hblder.add(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }
        Headers headers = hblder.build();
        Request.Builder request = new Request.Builder();
        FormBody.Builder builder = new FormBody.Builder();
        // Surrounding braces decide the format. A JSON parse failure is swallowed, keeping
        // whatever fields were added before it, possibly none.
        if(body.startsWith("{")&&body.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(body);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    builder.add(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }else {
            String[] strings = body.split("&");
            for (String kv:strings) {
                int i = kv.indexOf("=");
                if(i>0){
                    String k = kv.substring(0,i);
                    String v = kv.substring(i+1);
                    builder.add(k,v);
                }
            }
        }
        FormBody formBody = builder.build();
        Request build = request.post(formBody).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(build);
        Response response = newCall.execute();
        return response.body().string();
    }
    /**
     * Asynchronous multipart POST. If fileinfo is given it needs the keys name (form field),
     * filename (reported file name) and path (local file). The file is read from disk when the
     * request is written, so a missing file reaches callback.onFailure.
     */
    public static void post(String url, String body,HashMap<String,String> fileinfo,Callback callback){
        Headers headers = new Headers.Builder()
                .add("agent", "SoonWon")
                .build();
        Request.Builder request = new Request.Builder();
        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        multipartBody.setType(MultipartBody.FORM);
        String[] strings = body.split("&");
        for (String kv:strings) {
            int i = kv.indexOf("=");
            if(i>0){
                String k = kv.substring(0,i);
                String v = kv.substring(i+1);
                multipartBody.addFormDataPart(k,v);
            }
        }
        if(fileinfo!=null){
            multipartBody.addFormDataPart(fileinfo.get("name"), fileinfo.get("filename"), RequestBody.create(MediaType.parse("application/octet-stream"), new File(fileinfo.get("path"))));
        }

        RequestBody requestBody = multipartBody.build();
        Request build = request.post(requestBody).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(build);
        newCall.enqueue(callback);
    }
    /**
     * Blocking multipart POST. body is JSON object or query-string text as in postx, and file, if
     * not null, is JSON object text with name, filename and path keys. Unlike body and cmap, a
     * malformed file string throws JSONException to the caller.
     */
    public static String post(String url, String body,String file,String cmap) throws IOException, JSONException {
        Headers.Builder hblder = new Headers.Builder();
        hblder.add("agent", "SoonWon");
        if(cmap!=null&&cmap.startsWith("{")&&cmap.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(cmap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    hblder.add(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }
        Headers headers = hblder.build();
        Request.Builder request = new Request.Builder();
        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        multipartBody.setType(MultipartBody.FORM);
        if(body.startsWith("{")&&body.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(body);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String k = keys.next();
                    multipartBody.addFormDataPart(k,jsonObject.getString(k));
                }
            } catch (Exception e) {
            }
        }else {
            String[] strings = body.split("&");
            for (String kv:strings) {
                int i = kv.indexOf("=");
                if(i>0){
                    String k = kv.substring(0,i);
                    String v = kv.substring(i+1);
                    multipartBody.addFormDataPart(k,v);
                }
            }
        }
        if(file!=null){
            JSONObject jsonObject = new JSONObject(file);
            multipartBody.addFormDataPart(jsonObject.getString("name"),
                    jsonObject.getString("filename"),
                    RequestBody.create(MediaType.parse("application/octet-stream"), new File(jsonObject.getString("path"))));
        }
        RequestBody requestBody = multipartBody.build();
        Request build = request.post(requestBody).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(build);
        Response response = newCall.execute();
        return response.body().string();
    }
    /**
     * Asynchronous form POST from a map. Each value is sent as its toString(), so a null value
     * throws NullPointerException before anything is enqueued. HashMap iteration order sets the
     * field order.
     */
    public static void post(String url, HashMap<String,Object> body,Callback callback){
        Headers headers = new Headers.Builder()
                .add("agent", "SoonWon")
                .build();
        Request.Builder request = new Request.Builder();
        FormBody.Builder builder = new FormBody.Builder();
        Iterator<Map.Entry<String, Object>> iterator = body.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Object> next = iterator.next();
            builder.add(next.getKey(),next.getValue().toString());
        }
        FormBody formBody = builder.build();
        Request build = request.post(formBody).url(urlBuild(url)).headers(headers).build();
        Call newCall = okHttpClient.newCall(build);
        newCall.enqueue(callback);
    }

    /**
     * A null key-manager array means no client certificate is offered, and a null SecureRandom
     * selects the default. Any setup failure is rethrown unchecked.
     */
    private static SSLSocketFactory getSSLSocketFactory(X509TrustManager x509TrustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializing with a null KeyStore loads the platform's default trusted CAs. Exactly one
     * X509TrustManager is required, otherwise IllegalStateException is thrown.
     */
    private static X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore)null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        } else {
            return (X509TrustManager)trustManagers[0];
        }
    }
    /**
     * Delegates to the platform default verifier, so hostnames are checked just as
     * HttpsURLConnection checks them.
     */
    private static HostnameVerifier getHostnameVerifier() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        };
        return hostnameVerifier;
    }
    /**
     * Absolute http/https URLs pass through untouched. Anything else is trimmed and joined to host
     * with exactly one slash, so "api/x" and "/api/x" both become host + "/api/x". An empty or
     * blank relative path throws StringIndexOutOfBoundsException at charAt(0).
     */
    private static String urlBuild(String url){
        if(!url.startsWith("http://")&&!url.startsWith("https://")){
            url = url.trim();
            StringBuilder stringBuilder = new StringBuilder(host);
            if(url.charAt(0)!='/')stringBuilder.append("/");
            stringBuilder.append(url);
            url = stringBuilder.toString();
        }
        return url;
    }

    /**
     * Reads and writes are synchronized, as enqueued calls run on OkHttp worker threads.
     */
    private static class CookieJarImpl implements CookieJar{

        @Override
        public synchronized void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            List<Cookie> cookies = new ArrayList<Cookie>(list);
            List<Cookie> old = cookieStore.get(httpUrl.host());
            if (old != null) {
                for (Cookie c : old) {
                    boolean replaced = false;
                    for (Cookie n : list)
                        replaced |= n.name().equals(c.name());
                    if (!replaced)
                        cookies.add(c);
                }
            }
            // A new list is always stored instead of mutating the old one, so a list already
            // handed out by loadForRequest never changes afterwards.
            cookieStore.put(httpUrl.host(),cookies);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl httpUrl) {
            // A host with no stored cookies gets a new empty list; otherwise the stored list
            // itself is returned.
            List<Cookie> cookies = cookieStore.get(httpUrl.host());
            return cookies==null?new ArrayList<Cookie>():cookies;
        }
    }
}
