/*
 * Runs one HTTP GET or POST off the UI thread and passes the response body string to an
 * AsyncTaskInterface, or null after any failure or a status other than 200. The callback's
 * beforeExecute runs on the UI thread first, then doInBackground, then publishResult with the
 * result. params[0] is the URL and params[1] chooses "get" or otherwise POST. An optional
 * params[2] is a file path sent as a raw body, with the pairs moved into the query string; without
 * it the pairs become a URL-encoded form body. Every task shares one static HttpClient built once
 * on a single-connection manager, and each request gets common headers from
 * AppUtil.setConnectionParams.
 */
package com.veldetor.tako.util;

import android.os.AsyncTask;

import com.veldetor.tako.interfaces.AsyncTaskInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressWarnings({"unchecked", "deprecation"})
public class ConnectionNetWorkAsyncTask extends
        AsyncTask<String, Integer, Object> {
    // Query or form parameters; stays null when the one-argument constructor is used.
    private List<NameValuePair> valuePairList;
    private AsyncTaskInterface taskInterface;

    public static final int STR = 1;
    public static final int BITMAP = 2;
    public static final int APK = 3;
    public static final int GET = 5;
    public static final int POST = 6;

    public static int METHOD;

    public ConnectionNetWorkAsyncTask(List<NameValuePair> valuePairList,
                                      AsyncTaskInterface asyncTaskInterface) {
        this.taskInterface = asyncTaskInterface;
        this.valuePairList = valuePairList;
    }

    public ConnectionNetWorkAsyncTask(AsyncTaskInterface asyncTaskInterface) {
        this.taskInterface = asyncTaskInterface;
    }

    // Names are appended as given and values are URL-encoded in UTF-8: the pairs (a, "x y") and
    // (b, "1") append "?a=x+y&b=1". A null or empty list leaves url unchanged.
    private String buildUrl(String url, List<NameValuePair> valuePairList)
            throws UnsupportedEncodingException {
        if (null != valuePairList && valuePairList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < valuePairList.size(); i++) {
                NameValuePair nvp = valuePairList.get(i);
                sb.append("&").append(nvp.getName()).append("=")
                        .append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
            }
            // substring(1) drops the leading "&" written before the first pair.
            url += "?" + sb.substring(1);
        }
        return url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        taskInterface.beforeExecute();
    }

    @Override
    protected Object doInBackground(String... params) {

        String entityResult = null;
        try {
            HttpUriRequest request = null;
            // Compares with lowercase "get" exactly; any other value, including "GET", builds a
            // POST.
            if ("get".equals(params[1])) {
                String url = buildUrl(params[0], valuePairList);
                request = new HttpGet(url);
            } else {
                if (params.length >= 3) {
                    request = new HttpPost(buildUrl(params[0], valuePairList));
                    FileEntity reqEntity = new FileEntity(new File(params[2]),
                            "binary/octet-stream");
                    reqEntity.setContentType("binary/octet-stream");
                    ((HttpPost) request).setEntity(reqEntity);
                } else {
                    // This form body requires a non-null valuePairList; otherwise the exception is
                    // caught below and the result is null.
                    request = new HttpPost(params[0]);
                    ((HttpPost) request)
                            .setEntity(new UrlEncodedFormEntity(valuePairList, "UTF-8"));
                }
            }

            Logger.i("ConnectionNet #访问网络的地址为：" + params[0]);
            // Headers are added after the request is built and before it runs.
            AppUtil.setConnectionParams(request);
            entityResult = connectionNet(request);

        } catch (Exception e) {
            // Any exception here, including an index error from too few params, ends with null
            // passed to publishResult.
            e.printStackTrace();
            Logger.e("Error while connecting the server: " + e.getMessage());
        }

        return entityResult;
    }

    // Shared by every task. SingleClientConnManager holds one connection, so each response must be
    // read or consumed before the next request. If the static setup failed, this stays null and
    // execute throws, which doInBackground catches.
    private static HttpClient httpClient = null;
    private static KeyStore trustStore = null;

    static {
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, which is passed to the socket factory's
            // superclass.
            trustStore.load(null, null);
            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            supportedSchemes.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            supportedSchemes.register(new Scheme("https", sf, 443));
            HttpParams httpParams = new BasicHttpParams();
            // Five seconds to connect and ten seconds of read inactivity, both in milliseconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            SingleClientConnManager singleClientConnManager = new SingleClientConnManager(
                    httpParams, supportedSchemes);
            httpClient = new DefaultHttpClient(singleClientConnManager,
                    httpParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String connectionNet(HttpUriRequest request) throws IOException {
        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine status = response.getStatusLine();
            // Any status other than 200 yields null, like a failure; that body is discarded so the
            // single connection is released.
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                Logger.i("request service success,process the result to string ...");
                String temp = EntityUtils.toString(response.getEntity());
                Logger.i("ConnectionNetWorkAsyncTask 服务器返回的string 是：" + temp);
                return temp;
            }
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (final IOException e) {
            e.printStackTrace();
            Logger.e("#ConnectionNetWorkAsyncTask# is error when connection the network");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Runs on the UI thread with the body string or null.
        taskInterface.publishResult(result);
    }

    // Both createSocket overrides take their sockets from sslContext, for a fresh socket and for
    // one layered over an existing socket, instead of from the superclass.
    public static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * This field initializer runs right after super(), and its checked
         * NoSuchAlgorithmException is why the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // validate server certificates against the platform's default trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Null key managers send no client certificate; a null SecureRandom uses the default
            // source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext
                    .getSocketFactory()
                    .createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
