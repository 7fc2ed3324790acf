/*
 * Wraps an app's HttpURLConnection and forwards every call to it. The wrapper records timings in
 * one transaction created with the URL, host and start time. Response-side getters first call
 * checkResponse(), which marks the end of the request, reads the status from the wrapped
 * connection and reports once. IOExceptions from connect, the output stream or the status read go
 * to error() instead. The reported flag is shared by both paths, so each wrapper yields at most
 * one report. Output streams are wrapped to count uploaded bytes.
 */
package com.calridex.agent.android.instrumentation;

import com.calridex.agent.android.harvest.HarvestSima;
import com.calridex.agent.android.measurement.consumer.HttpErrorHarvestingConsumer;
import com.calridex.agent.android.measurement.http.HttpErrorMeasurement;
import com.calridex.agent.android.measurement.http.HttpTransactionMeasurement;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An HttpURLConnection that hands every call to the app's connection and measures the request:
 * start, upload, the moment the request is done, the moment the response status arrives. The
 * request is reported once, when its response status is first read (a "_network" event, and an
 * "_error" event too for a status of 400 and up), or when it fails with an exception (an "_error"
 * event). The body size is the response's Content-Length.
 */
public class HttpURLConnectionExtension extends HttpURLConnection {
    /**
     * The real connection; all I/O and settings go here, and the state this class inherits is left
     * unused.
     */
    private final HttpURLConnection impl;
    private final HttpTransactionMeasurement transaction;
    private boolean reported;

    public HttpURLConnectionExtension(HttpURLConnection impl) {
        // The superclass needs a URL; getURL() and every other getter are overridden to read from
        // impl instead.
        super(impl.getURL());
        this.impl = impl;
        transaction = new HttpTransactionMeasurement(impl.getURL().toString(), impl.getURL().getHost());
        // The start time is when the wrapper is made, before connect().
        transaction.setStartTime(System.currentTimeMillis());
    }

    private void checkResponse() throws IOException {
        // Once reported, later header or status reads just delegate, with no new timing or event.
        if (reported) {
            return;
        }
        long now = System.currentTimeMillis();
        // An output stream that was opened but not closed gets its upload end set to the request
        // end.
        if (transaction.getUploadStartTime() != 0 && transaction.getUploadEndTime() == 0) {
            transaction.setUploadEndTime(now);
        }
        // The request end is set before getResponseCode(), which waits for the status; complete()
        // then stamps the arrival, so the gap is the wait for the server.
        transaction.setRequestEndTime(now);
        int code;
        try {
            code = impl.getResponseCode();
        } catch (IOException e) {
            // Reported, then rethrown, so the caller sees the same exception as without the
            // wrapper.
            error(e);
            throw e;
        }
        complete(code);
    }

    /**
     * Used by getters that cannot throw IOException; a failed status read is already reported by
     * error(), and the getter then returns impl's own answer.
     */
    private void checkResponseQuietly() {
        try {
            checkResponse();
        } catch (IOException e) {
            // reported by checkResponse
        }
    }

    private void complete(int code) {
        // Set before anything that could throw, so a failed send is not retried and a later
        // exception is not reported twice.
        reported = true;
        long now = System.currentTimeMillis();
        transaction.setHttpMethod(impl.getRequestMethod());
        transaction.setStatusCode(code);
        // Both stamps mark the status arrival; reading the body afterwards is not timed.
        transaction.setFirstPackageTime(now);
        transaction.setEndTime(now);
        // getContentLength() is -1 when the length is unknown, as with chunked bodies, so those
        // are reported as 0 bytes.
        transaction.setBytesReceived(Math.max(impl.getContentLength(), 0));
        transaction.setResponseHeader(headersJson());
        // Any failure while reporting is caught and printed, so the app's request goes on
        // unaffected.
        try {
            HarvestSima.send(transaction);
            // A 404, for example, yields a network event and an error event, while a 302 yields
            // only the network event.
            if (code >= 400) {
                String detail = null;
                try {
                    // If the reason phrase cannot be read, the detail stays null.
                    detail = impl.getResponseMessage();
                } catch (IOException e) {
                }
                new HttpErrorHarvestingConsumer().consumeMeasurement(
                        new HttpErrorMeasurement(transaction, code, detail));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void error(Exception e) {
        // An exception after the response was reported, such as opening an output stream late, is
        // not reported again.
        if (reported) {
            return;
        }
        reported = true;
        transaction.setHttpMethod(impl.getRequestMethod());
        transaction.setEndTime(System.currentTimeMillis());
        try {
            // No status code was set, so the event carries the exception instead.
            HarvestSima.send(transaction, e);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private String headersJson() {
        JSONObject headers = new JSONObject();
        // A failure while reading headers keeps the ones collected so far.
        try {
            for (Map.Entry<String, List<String>> entry : impl.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped.
                if (entry.getKey() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String value : entry.getValue()) {
                        // Values of one header are joined with commas: ["a", "b"] becomes "a,b".
                        sb.append(sb.length() == 0 ? "" : ",").append(value);
                    }
                    headers.put(entry.getKey(), sb.toString());
                }
            }
        } catch (Exception e) {
        }
        return headers.toString();
    }

    /**
     * Counts the bytes written; closing it ends the upload.
     */
    private class CountingOutputStream extends FilterOutputStream {
        CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transaction.setBytesSent(transaction.getBytesSent() + 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // Counted only after the underlying write returns, so a write that throws adds
            // nothing.
            transaction.setBytesSent(transaction.getBytesSent() + len);
        }

        @Override
        public void close() throws IOException {
            // The upload end is set only after the close succeeds, and only if it is still unset.
            super.close();
            if (transaction.getUploadEndTime() == 0) {
                transaction.setUploadEndTime(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void connect() throws IOException {
        try {
            impl.connect();
        } catch (IOException e) {
            error(e);
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            OutputStream out = impl.getOutputStream();
            // Only the first call sets the upload start. Each call returns a new counting stream,
            // and all of them add to the same byte count.
            if (transaction.getUploadStartTime() == 0) {
                transaction.setUploadStartTime(System.currentTimeMillis());
            }
            return new CountingOutputStream(out);
        } catch (IOException e) {
            error(e);
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The status is read, and the request reported, before the body stream is returned; a
        // failed status read throws before any stream is handed out.
        checkResponse();
        return impl.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // getErrorStream() cannot throw IOException, so the quiet check is used.
        checkResponseQuietly();
        return impl.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        checkResponse();
        // The wrapped connection keeps the status it already read, so this second call does not
        // wait again.
        return impl.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        checkResponse();
        return impl.getResponseMessage();
    }

    @Override
    public Object getContent() throws IOException {
        checkResponse();
        return impl.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        checkResponse();
        return impl.getContent(classes);
    }

    @Override
    public String getHeaderField(String name) {
        // Reading any header counts as reading the response, so it triggers the same one-time
        // report.
        checkResponseQuietly();
        return impl.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        checkResponseQuietly();
        return impl.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        checkResponseQuietly();
        return impl.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        checkResponseQuietly();
        return impl.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        checkResponseQuietly();
        return impl.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        checkResponseQuietly();
        return impl.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        checkResponseQuietly();
        return impl.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        checkResponseQuietly();
        return impl.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        checkResponseQuietly();
        return impl.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        checkResponseQuietly();
        return impl.getContentType();
    }

    @Override
    public String getContentEncoding() {
        checkResponseQuietly();
        return impl.getContentEncoding();
    }

    @Override
    public long getDate() {
        checkResponseQuietly();
        return impl.getDate();
    }

    @Override
    public long getExpiration() {
        checkResponseQuietly();
        return impl.getExpiration();
    }

    @Override
    public long getLastModified() {
        checkResponseQuietly();
        return impl.getLastModified();
    }

    @Override
    public void disconnect() {
        // Only forwards; a request disconnected before any response read is not reported.
        impl.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return impl.usingProxy();
    }

    @Override
    public URL getURL() {
        return impl.getURL();
    }

    @Override
    public Permission getPermission() throws IOException {
        return impl.getPermission();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Setters go straight to impl; the wrapper's inherited fields keep their defaults, which
        // is why every matching getter delegates as well.
        impl.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        // complete() and error() read the method from impl, so a method set at any time before the
        // report is the one recorded.
        return impl.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        impl.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        impl.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return impl.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return impl.getRequestProperties();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        impl.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        impl.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        impl.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        impl.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return impl.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        impl.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return impl.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        impl.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return impl.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        impl.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return impl.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        impl.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return impl.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        impl.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return impl.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        impl.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return impl.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        impl.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return impl.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        impl.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return impl.getIfModifiedSince();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
