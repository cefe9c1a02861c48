/*
 * Performs one HTTP GET, POST, PUT or DELETE, chosen by a SyncTask action code, against a URL,
 * with an optional form-encoded body. A time limit is enforced by running the call on a worker
 * thread while the caller polls. doRequest builds the request and a client registered for a single
 * scheme and port, then waits. After that it stores the status line, status code and body text
 * that the getters return. Those values are set only after doRequest returns normally. The worker
 * thread passes its response or exception back through volatile fields.
 */
package me.nortavel.rad.smodel.sync;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import me.nortavel.rad.smodel.util.RADAConfig;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpRequestWrapper {
    private int mHttpMethod;
    private List<NameValuePair> mValues;
    private int mTimeOut;
    private String mUrl;
    /**
     * Written by the worker thread and read by the polling thread, so it is volatile for
     * visibility.
     */
    private volatile HttpResponse mResult;
    /**
     * Also set by processExecutionError when encoding the form body fails.
     */
    private volatile Exception mResultException;
    private HttpRequestBase mHttpRequest;
    private StatusLine mStatusLine;
    private int mResultCode;
    private String mResultSource;
    private int mPort;
    private String mScheme;

    /**
     * In milliseconds, these limit the polling wait in doRequestWithTimeout. That wait is separate
     * from the 3000 ms connect timeout in createHttpClient.
     */
    public static final int TIMEOUT_LONG = 45000, TIMEOUT_SHORT = 8000;
    static final String DEFAULT_SCHEME = "http";
    public static final int DEFAULT_PORT = 80;


    public HttpRequestWrapper(int _httpMethod, String _url, List<NameValuePair> _values, int _timeOut) {
        mHttpMethod = _httpMethod;
        mValues = _values;
        mTimeOut = _timeOut;
        mUrl = _url;
        mPort = DEFAULT_PORT;
        mScheme = DEFAULT_SCHEME;
    }

    public HttpRequestWrapper(int _httpMethod, String _url, List<NameValuePair> _values, int _timeOut, int _port, String _scheme) {
        mHttpMethod = _httpMethod;
        mValues = _values;
        mTimeOut = _timeOut;
        mUrl = _url;
        mPort = _port;
        mScheme = _scheme;
    }

    public void doRequest() throws SocketTimeoutException, ClientProtocolException, IOException {
        mHttpRequest = createHttpRequest();
        DefaultHttpClient client = createHttpClient();
        doRequestWithTimeout(client, mHttpRequest, mTimeOut);
        // Reached only with a non-null mResult, because doRequestWithTimeout throws otherwise.
        mStatusLine = mResult.getStatusLine();
        mResultCode = mStatusLine.getStatusCode();
        // The body is read in full before the connection manager is shut down on the next line.
        mResultSource = EntityUtils.toString(mResult.getEntity());
        client.getConnectionManager().shutdown();
        if (RADAConfig.DEBUG) {
            Log.i("HttpRequestWrapper", "Http resultcode: " + mResultCode);
            Log.i("HttpRequestWrapper", "Http resultsource: \n" + mResultSource);
        }
    }

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getResultSource() {
        return mResultSource;
    }

    private HttpRequestBase createHttpRequest() {
        HttpRequestBase request = null;
        switch (mHttpMethod) {
            case SyncTask.ACTION_GET:
                request = new HttpGet(mUrl);
                break;
            case SyncTask.ACTION_POST:
                request = new HttpPost(mUrl);
                break;
            case SyncTask.ACTION_PUT:
                request = new HttpPut(mUrl);
                break;
            case SyncTask.ACTION_DELETE:
                request = new HttpDelete(mUrl);
                break;
        }
        // Only POST and PUT carry a body; a null mValues sends none.
        if (mHttpMethod == SyncTask.ACTION_POST || mHttpMethod == SyncTask.ACTION_PUT) {
            if (mValues != null) {
                try {
                    ((HttpEntityEnclosingRequest) request).setEntity(new UrlEncodedFormEntity(mValues));
                } catch (UnsupportedEncodingException e) {
                    // UnsupportedEncodingException is an IOException, so doRequestWithTimeout sees
                    // it on its first check and rethrows it without waiting.
                    processExecutionError(e);
                }
            }
        }
        return request;
    }

    private void doRequestWithTimeout(final HttpClient _client, final HttpUriRequest _request, final int _timeOut) throws ClientProtocolException, IOException, SocketTimeoutException {
        if (RADAConfig.DEBUG) {
            // Starts as GET, which also labels ACTION_GET and any unmatched code.
            String action = "GET";
            switch (mHttpMethod) {
                case SyncTask.ACTION_POST:
                    action = "POST";
                    break;
                case SyncTask.ACTION_PUT:
                    action = "PUT";
                    break;
                case SyncTask.ACTION_DELETE:
                    action = "DELETE";
                    break;
            }
            Log.i("HttpRequestWrapper", "Doing Http " + action + " on " + _request.getURI().toString());
        }
        // Running execute on its own thread lets the caller stop waiting after _timeOut even if
        // execute blocks. Only the connection manager is shut down afterwards; the thread itself
        // is not stopped here.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mResult = _client.execute(_request);
                } catch (ClientProtocolException e) {
                    mResultException = e;
                } catch (IOException e) {
                    mResultException = e;
                }
            }
        });

        t.start();
        // Here we will wait until either the request execution completes or
        // the timeout has passed, whichever comes first
        int sleeptime = 500;
        int timeWaited = 0;
        // Checks every 500 ms, so a result can be noticed up to 500 ms late. With TIMEOUT_SHORT of
        // 8000 the loop sleeps at most 16 times; with TIMEOUT_LONG of 45000, at most 90 times.
        while ((mResultException == null) && (mResult == null) && timeWaited < _timeOut) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                // An interrupt is swallowed, and the wait keeps counting.
                e.printStackTrace();
            }
            timeWaited += sleeptime;
            if (RADAConfig.DEBUG) {
                String url = _request.getURI().toString();
                // Only the last 10 characters of the URL are logged.
                if (url.length() >= 10) {
                    url = url.substring(url.length() - 10);
                }
                Log.i("HttpRequestWrapper", "Timing out " + timeWaited + "/" + _timeOut + " ms on " + url);
            }
        }
        if (mResultException != null) {
            _client.getConnectionManager().shutdown();
            // ClientProtocolException extends IOException, so it must be tested first; both
            // branches rethrow the same object.
            if (ClientProtocolException.class.isAssignableFrom(mResultException.getClass())) {
                throw (ClientProtocolException) mResultException;
            } else if (IOException.class.isAssignableFrom(mResultException.getClass())) {
                throw (IOException) mResultException;
            }
        }
        // Neither a response nor an error after the wait means the time limit ran out.
        if (mResult == null) {
            _client.getConnectionManager().shutdown();
            throw new SocketTimeoutException("Surpassed timeout time of " + _timeOut + " milliseconds with url ..." + _request.getURI().toString());
        }
    }

    private DefaultHttpClient createHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        // Limits only connection setup to 3000 ms; the overall limit is enforced by polling.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);

        SchemeRegistry registry = new SchemeRegistry();
        // Only this scheme and port are registered, using plain sockets, so a URL with any other
        // scheme has no registered handler.
        registry.register(new Scheme(mScheme, PlainSocketFactory.getSocketFactory(), mPort));
        SingleClientConnManager mgr = new SingleClientConnManager(httpParams, registry);

        return new DefaultHttpClient(mgr, httpParams);
    }

    /**
     * Recording the error lets the wait loop report it instead of timing out.
     */
    private void processExecutionError(Exception e) {
        mResultException = e;
        e.printStackTrace();
    }
}
