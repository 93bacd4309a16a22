/*
 * Wraps another HttpURLConnection and forwards calls to it, while reporting the size of each
 * exchange to a metrics collector. The first call that needs a live connection (connect,
 * getInputStream, response code, message, content or header getters) records one request metric,
 * guarded by mConnected. Request size is URL bytes plus request header name and value bytes plus
 * body bytes counted by the output stream wrapper. Each getInputStream call records a response
 * metric from URL bytes, response header bytes and Content-Length, plus the stored request size.
 * SYNC_OBJECT serializes creating the wrapper and reading or resetting its byte count.
 */
package com.amazon.dcp.sso;

import android.content.Context;

import com.amazon.dcp.framework.UnitTestUtils;
import com.amazon.dcp.metrics.CentralDeviceMetricsCollector;
import com.amazon.dcp.metrics.LoggingMetricsCollector;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instrumented HTTPConnection object that will record request/response sizes
 * in metrics.
 */
public class InstrumentedHttpURLConnection extends HttpURLConnection {
    private static final String TAG = InstrumentedHttpURLConnection.class.getName();
    /**
     * Static, so a single lock is shared by every instance of this class, not one lock per
     * connection.
     */
    private static final Object[] SYNC_OBJECT = new Object[0];

    private static final String DOMAIN = "DCP";
    private static final String COMPONENT = "SSO";
    private static final String REQUEST_METRIC_NAME = "HttpRequest";
    private static final String RESPONSE_METRIC_NAME = "HttpResponse";

    /**
     * Flips from false to true once, in onConnectionRequested, so the request metric is recorded
     * at most once per instance.
     */
    private final AtomicBoolean mConnected;

    private URL mURL;
    private HttpURLConnection mInnerConnection;
    private Context mContext;
    private MetricsCollector mMetricsCollector;
    /**
     * Stays 0 until recordRequestMetric runs; getInputStream calls onConnectionRequested first, so
     * it is set before the response total uses it.
     */
    private int mRequestSize;
    private InstrumentedOutputStreamWrapper mWrappedOutputStream;
    /**
     * Null until getOutputStream runs; getTotalRequestSize then reads the live request properties
     * instead.
     */
    private Map<String, List<String>> mRequestProperties;

    public InstrumentedHttpURLConnection(URL url, Context context, HttpURLConnection innerConnection) {
        super(url);

        mConnected = new AtomicBoolean(false);
        mURL = url;
        mContext = context;
        mInnerConnection = innerConnection;

        // Unit test runs get a collector built from TAG; other runs send counters to the
        // device-wide collector built from the context.
        if (UnitTestUtils.isRunningInUnitTest()) {
            mMetricsCollector = new LoggingMetricsCollector(TAG);
        }
        else {
            mMetricsCollector = new CentralDeviceMetricsCollector(mContext);
        }
    }

    @Override
    public void disconnect() {
        mInnerConnection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return mInnerConnection.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // The request metric is taken before the inner connect, so only body bytes written before
        // this first call are counted.
        onConnectionRequested();

        mInnerConnection.connect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        onConnectionRequested();

        // Unlike the request metric, this path is not guarded, so each call to this method adds
        // another response metric.
        InputStream rawInputStream = mInnerConnection.getInputStream();

        // Read after the inner stream opens so the response headers and Content-Length are
        // available.
        int totalResponseSize = getResponseSize();
        MetricIdentifier id = new MetricIdentifier(DOMAIN, COMPONENT, RESPONSE_METRIC_NAME);
        Map<String, String> dataPoints = formatExtraDataForResponseMetrics(url, mRequestSize, totalResponseSize,
                mInnerConnection.getContentEncoding());
        mMetricsCollector.incrementStateMetricCounter(id, dataPoints);

        return rawInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        synchronized (SYNC_OBJECT) {
            if (mWrappedOutputStream == null) {
                // Opening the body connects the inner connection, after which its request
                // properties can no longer be read, so they are kept for the request metric.
                mRequestProperties = mInnerConnection.getRequestProperties();
                // Created only on the first call; later calls return the same wrapper so the byte
                // count keeps accumulating.
                mWrappedOutputStream = new InstrumentedOutputStreamWrapper(mInnerConnection.getOutputStream());
            }

            return mWrappedOutputStream;
        }
    }

    /**
     * The request Content-Encoding is read from the request properties, not from the response.
     */
    private void recordRequestMetric() {
        mRequestSize = getTotalRequestSize();
        String contentEncoding = mInnerConnection.getRequestProperty("Content-Encoding");
        MetricIdentifier id = new MetricIdentifier(DOMAIN, COMPONENT, REQUEST_METRIC_NAME);
        Map<String, String> dataPoints = formatExtraDataForMetrics(url, mRequestSize, contentEncoding);
        mMetricsCollector.incrementStateMetricCounter(id, dataPoints);
    }

    /**
     * The "size" and per-URL entries hold the response size only; "total" adds the request size,
     * e.g. request 300 and response 1200 give total 1500.
     */
    private Map<String, String> formatExtraDataForResponseMetrics(URL url, int requestSize,
                                                                  int responseSize, String encoding)
    {
        Map<String, String> dataMap = formatExtraDataForMetrics(url, responseSize, encoding);
        String sanitizedURLStr = getSanitizedUrl(url.toString());

        int totalSize = requestSize + responseSize;
        dataMap.put("total", String.valueOf(totalSize));
        dataMap.put(sanitizedURLStr + ".total", String.valueOf(totalSize));

        return dataMap;
    }

    /**
     * Each value is stored both under a fixed key and under a key built from the URL with its
     * first colon removed, so one map carries both the generic and the per-URL data points.
     */
    private Map<String, String> formatExtraDataForMetrics(URL url, int size, String encoding) {
        Map<String, String> metricDataPoints = new HashMap<String, String>();
        metricDataPoints.put("host",url.getHost());
        metricDataPoints.put("path", url.getPath());
        metricDataPoints.put("size", String.valueOf(size));

        String sanitizedURLStr = getSanitizedUrl(url.toString());
        metricDataPoints.put(sanitizedURLStr, String.valueOf(size));

        // A missing encoding is recorded as the literal text "null" so the compression entries are
        // always present.
        if (encoding == null) {
            encoding = "null";
        }

        metricDataPoints.put("compression", encoding);
        metricDataPoints.put(sanitizedURLStr + ".compression", encoding);
        return metricDataPoints;
    }

    /**
     * Sums the default-charset byte lengths of each header name and each of its values; separators
     * and line endings are not counted. For example, "Accept" with values "a" and "b" gives 6 + 1
     * + 1 = 8.
     */
    private int getHeaderSize(Map<String, List<String>> requestProperties) {
        int totalHeaderSize = 0;

        Iterator<Map.Entry<String, List<String>>> iterator = requestProperties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String headerName = entry.getKey();
            // The status line of a response is listed under a null name.
            totalHeaderSize += headerName == null ? 0 : headerName.getBytes().length;
            List<String> headerValues = entry.getValue();
            for (String headerValue : headerValues) {
                totalHeaderSize += headerValue.getBytes().length;
            }
        }

        return totalHeaderSize;
    }


    @Override
    public InputStream getErrorStream() {
        return mInnerConnection.getErrorStream();
    }

    @Override
    public String getRequestMethod() {
        return mInnerConnection.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        onConnectionRequested();

        return mInnerConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        onConnectionRequested();

        return mInnerConnection.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        mInnerConnection.setRequestMethod(method);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return mInnerConnection.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mInnerConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return mInnerConnection.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        onConnectionRequested();

        return mInnerConnection.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        onConnectionRequested();

        return mInnerConnection.getContent(types);
    }

    @Override
    public String getContentEncoding() {
        onConnectionRequested();

        return mInnerConnection.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        onConnectionRequested();

        return mInnerConnection.getContentLength();
    }

    @Override
    public String getContentType() {
        onConnectionRequested();

        return mInnerConnection.getContentType();
    }

    @Override
    public long getDate() {
        onConnectionRequested();

        return mInnerConnection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return mInnerConnection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return mInnerConnection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return mInnerConnection.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return mInnerConnection.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        onConnectionRequested();

        return mInnerConnection.getHeaderField(pos);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        onConnectionRequested();

        return mInnerConnection.getHeaderFields();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return mInnerConnection.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        mInnerConnection.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        onConnectionRequested();

        return mInnerConnection.getHeaderField(key);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        onConnectionRequested();

        return mInnerConnection.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        onConnectionRequested();

        return mInnerConnection.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        onConnectionRequested();

        return mInnerConnection.getHeaderFieldKey(posn);
    }

    @Override
    public long getIfModifiedSince() {
        return mInnerConnection.getIfModifiedSince();
    }

    @Override
    public long getLastModified() {
        onConnectionRequested();

        return mInnerConnection.getLastModified();
    }

    @Override
    public Permission getPermission() throws IOException {
        return mInnerConnection.getPermission();
    }

    @Override
    public String getRequestProperty(String field) {
        return mInnerConnection.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return mInnerConnection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return mInnerConnection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        mInnerConnection.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        mInnerConnection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        mInnerConnection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        mInnerConnection.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        mInnerConnection.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        mInnerConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        mInnerConnection.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        mInnerConnection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return mInnerConnection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        mInnerConnection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return mInnerConnection.getReadTimeout();
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        mInnerConnection.setChunkedStreamingMode(chunklen);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        mInnerConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public String toString() {
        return mInnerConnection.toString();
    }

    /**
     * For example, a 40-byte URL, 60 bytes of headers and 200 body bytes give 300. Reading the
     * body count also resets it to 0.
     */
    private int getTotalRequestSize() {
        int urlSize = mURL.toString().getBytes().length;
        // Prefers the snapshot taken in getOutputStream, because after the body is opened the live
        // properties may not be readable.
        int requestHeaderSize = getHeaderSize(mRequestProperties != null ? mRequestProperties
                : mInnerConnection.getRequestProperties());

        // Holds the same lock as getOutputStream so the wrapper cannot be created between the null
        // check and the read.
        synchronized (SYNC_OBJECT) {
            int requestBodySize = 0;

            if (mWrappedOutputStream != null) {
                requestBodySize = mWrappedOutputStream.getSize();
                mWrappedOutputStream.resetSize();
            }

            return urlSize + requestHeaderSize + requestBodySize;
        }
    }

    private int getResponseSize() {
        int urlSize = mURL.toString().getBytes().length;

        int responseHeaderSize = getHeaderSize(mInnerConnection.getHeaderFields());
        // HttpURLConnection returns -1 here when the length is not known, and that value is added
        // as is.
        int inputStreamSize = mInnerConnection.getContentLength();

        return urlSize + responseHeaderSize + inputStreamSize;
    }


    /**
     * FilterOutputStream routes its array writes through write(int), so overriding only that
     * method counts every byte passed to the inner stream.
     */
    private static class InstrumentedOutputStreamWrapper extends FilterOutputStream {
        /**
         * Static, so all wrappers share this single lock for their counters.
         */
        private static final Object[] OBJECT = new Object[0];
        private int mTotalSize;

        public InstrumentedOutputStreamWrapper(OutputStream os) {
            super(os);
            mTotalSize = 0;
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);

            synchronized (OBJECT) {
                ++mTotalSize;
            }
        }

        public void resetSize() {
            synchronized (OBJECT) {
                mTotalSize = 0;
            }
        }

        public int getSize() {
            synchronized (OBJECT) {
                return mTotalSize;
            }
        }
    }

    /**
     * Removes only the first colon, usually the one after the scheme; any later colon, such as
     * before a port, stays.
     */
    private String getSanitizedUrl(String originalUrl) {
        return originalUrl.replaceFirst(":", "");
    }

    private void onConnectionRequested() {
        // getAndSet makes the check and the update a single atomic step, so concurrent first calls
        // still record only one request metric.
        if (!mConnected.getAndSet(true)) {
            recordRequestMetric();
        }
    }
}
