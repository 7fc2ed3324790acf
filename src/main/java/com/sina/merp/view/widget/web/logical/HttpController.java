/*
 * Sends HTTP requests for the web layer and turns each reply into Callback events. upLoad streams
 * one file as a hand-built multipart POST on its own thread. MerpProxyUpLoad and MerpProxyDownLoad
 * use a client from ProxyController and register the client or request handle with FileManager.
 * The three send methods post form params and route the JSON reply by its "code" field. Every
 * handler that parses JSON goes through getJSON, and SSLSocketFactoryImp builds TLS sockets
 * checked against a given trust store.
 */
package com.sina.merp.view.widget.web.logical;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sina.merp.MerpApplication;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.utils.CommonUtils;
import com.calridex.agent.android.instrumentation.HttpInstrumentation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpController {

    /**
     * Receives request outcomes. In the JSON-parsing methods, callFinally follows call, callError
     * or callFailed once the response is handled; upLoad and MerpProxyDownLoad never call
     * callFinally.
     */
    public static abstract class Callback {

        public abstract void call(JSONObject jsonObject);

        public abstract void callFinally();

        public abstract void callFailed();

        public abstract void callError(String code, String msg);

        public abstract void getProgress(long curpos, long total);
    }

    public static abstract class CheckNetCallback {
        public abstract void callInside();

        public abstract void callOutside();
    }

    /**
     * Generated once when the class loads, so every upload in the process shares it. It goes both
     * into the Content-Type header and into the body markers, and the two must match for the
     * server to split the parts.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString();
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型



    /**
     * Runs on a new thread, so every callback fires on that thread rather than the caller's. Each
     * setup failure (no connection, no output stream, unopenable file) ends with callFailed and an
     * early return. The upload counts as a success only when the response code is 200, and then
     * call(null) is invoked with no body.
     */
    public static void upLoad(final String urlPath, final Uri filePath, final Callback callback){
        new Thread(){
            @Override
            public void run() {
                URL url = null;
                HttpURLConnection con = null;
                try {
                    url = new URL(urlPath);
                    con = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // con stays null when the URL is malformed or opening the connection threw.
                if (con == null) {
                    callback.callFailed();
                    return;
                }

                // 设置传输参数
                con.setDoInput(true);
                con.setDoOutput(true); // 允许输出流
                con.setUseCaches(false); // 不允许使用缓存
                con.setRequestProperty("connection", "keep-alive");
                // The boundary declared here is the one written before and after the file part
                // below.
                con.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="+BOUNDARY);
                try {
                    con.setRequestMethod("POST"); // 请求方式
                } catch (ProtocolException e1) {
                    e1.printStackTrace();
                }
                con.setRequestProperty("Charset", "UTF-8"); // 设置编码

                // 获取DataOutputStream
                DataOutputStream ds = null;
                try {
                    ds = new DataOutputStream(con.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (ds == null) {
                    con.disconnect();
                    callback.callFailed();
                    return;
                }
                // 根据文件的路径创建文件

                FileInputStream fStream = null;
                try {
                    fStream = new FileInputStream(new File(filePath.getPath()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (fStream == null) {
                    con.disconnect();
                    callback.callFailed();
                    return;
                }
                // total is the stream's available() value, used only as the denominator for
                // progress; it stays 0 if that call throws.
                long total = 0;
                try {
                    total = fStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String totalstr = String.valueOf(total);
                Log.e("url","文件大小："+totalstr);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = -1;
                long progressBarLength = 0;
                try {
                    // The part opens with the boundary and its headers, then the file's bytes.
                    ds.write((PREFIX + BOUNDARY + LINE_END + "Content-Disposition: form-data; name=\"_upload_fileupload[]\"; filename=\""
                            + new File(filePath.getPath()).getName() + "\"" + LINE_END
                            + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes());
                    // Copies in chunks of up to 1024 bytes and reports the running byte count
                    // after each write; for a 2500-byte file the progress calls get 1024, 2048 and
                    // 2500 against 2500.
                    while((length = fStream.read(buffer)) != -1){
                        ds.write(buffer, 0, length);
                        progressBarLength +=length;
                        callback.getProgress((int)progressBarLength,(int)total);

                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // After the file bytes, a CRLF ends the part and "--" + boundary + "--" ends the
                // multipart body. The body must be complete and flushed before getResponseCode,
                // which waits for the server's reply.
                try {
                    fStream.close();
                    ds.write(LINE_END.getBytes());
                    byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                            .getBytes();
                    ds.write(end_data);
                    ds.flush();
                    ds.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // If reading the status throws, nRetCode stays 0 and the upload is reported as
                // failed.
                int nRetCode = 0;
                try {
                    nRetCode = con.getResponseCode();
                    Log.e("url","nretcode");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (HttpURLConnection.HTTP_OK != nRetCode) {
                    callback.callFailed();
                }else{
                    callback.call(null);
                }
            }
        }.start();

    }

    /**
     * Posts params through the proxy client from ProxyController. On success the body goes through
     * getJSON: code "200" passes the whole JSON object, any other code goes to callError with
     * "msg", and an unparsable body or a missing field goes to callFailed. callFinally runs after
     * both failure and success. The client is handed to FileManager under fileName and groupid
     * once post has been issued.
     */
    public static void MerpProxyUpLoad(String groupid, String fileName, String urlPath, RequestParams params, final Callback callback) {

        final AsyncHttpClient client= ProxyController.getMerpProxyClient();

        Log.i("info", "url=" + urlPath + CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        client.post(MerpApplication.getContext(), urlPath, params, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                callback.getProgress(bytesWritten, totalSize);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.callFailed();
                callback.callFinally();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                Log.e("url", "onSuccess");
                try {

                    JSONObject json = getJSON(res);
                    if (json == null) {
                        callback.callFailed();

                    } else {
                        // getString throws when "code" is absent; the catch below turns that into
                        // callFailed.
                        String code = json.getString("code");

                        if (code.equals("200")) {
                            callback.call(json);
                        } else {
                            callback.callError(code, json.getString("msg"));
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    callback.callFailed();
                }
                callback.callFinally();

            }

        });
        FileManager.get().setUploadClient(client, fileName, groupid);
    }

    /**
     * FileAsyncHttpResponseHandler writes the response body into file, so success passes null and
     * the content is read from the file. The RequestHandle is stored in FileManager together with
     * the url.
     */
    public static void MerpProxyDownLoad(String urlPath, File file, final Callback callback) {

        final AsyncHttpClient client = ProxyController.getMerpProxyClient();
        String tmpUrl = urlPath;
        RequestHandle requestHandle = client.get(MerpApplication.getContext(), tmpUrl, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onProgress(long byteWritten, long totalsize) {
                callback.getProgress(byteWritten, totalsize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                callback.callFailed();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.call(null);
            }
        });
        FileManager.get().setDownLoadRequestHandle(requestHandle,tmpUrl);

    }

    /**
     * bAsync true selects ProxyController.getHttpClient, false selects getMerpProxySyncClient.
     */
    public static void sendMerpProxyRequest(String urlPath, RequestParams params, final Callback callback, boolean bAsync) {
        AsyncHttpClient client;
        if (bAsync){
            client = ProxyController.getHttpClient();
        }else{
            client = ProxyController.getMerpProxySyncClient();
        }

        String url;
        // Paths containing the photo upload ajax endpoint are posted unchanged; every other path
        // goes through ConfigHelper.convertUrl first.
        if (!urlPath.contains("uploadFiles/photo_upload_data_ajax")) {
            url = ConfigHelper.convertUrl(urlPath);
        } else {
            url = urlPath;
        }

        Log.i("info", "url=" + url + CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                error.printStackTrace();
                callback.callFailed();
                callback.callFinally();
                Log.i("info", "arg2=" + responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                Log.i("info", "res=" + res);
                try {
                    JSONObject json = getJSON(res);
                    if (json == null) {
                        callback.callFailed();
                    } else {
                        String code = json.getString("code");
                        // Codes "200" and "100" both pass only the "data" object, which
                        // optJSONObject returns as null if it is absent or not an object. For
                        // example, {"code":"200","data":{"id":1}} calls call with {"id":1}. Any
                        // other code goes to callError with "msg".
                        if (code.equals("200")) {
                            JSONObject jsonData = json.optJSONObject("data");
                            callback.call(json.optJSONObject("data"));
                        } else if (code.equals("100")) {
                            callback.call(json.optJSONObject("data"));
                        } else {
                            callback.callError(code, json.getString("msg"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callFailed();
                }
                callback.callFinally();
            }
        });
    }

    /**
     * 与sendMerpProxyRequest相同，但直接使用传入的url
     */
    public static void sendMerpProxyRequestH5(String urlPath, RequestParams params, final Callback callback, boolean bAsync) {
        AsyncHttpClient client;
        if (bAsync){
            client = ProxyController.getHttpClient();
        }else{
            client = ProxyController.getMerpProxySyncClient();
        }

        String url = urlPath;

        Log.i("info", "url=" + url + CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                error.printStackTrace();
                callback.callFailed();
                callback.callFinally();
                Log.i("info", "arg2=" + responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                Log.i("info", "res=" + res);
                try {
                    JSONObject json = getJSON(res);
                    if (json == null) {
                        callback.callFailed();
                    } else {
                        // The code routing matches sendMerpProxyRequest: "200" and "100" pass
                        // "data", and anything else goes to callError.
                        String code = json.getString("code");
                        if (code.equals("200")) {
                            JSONObject jsonData = json.optJSONObject("data");
                            callback.call(json.optJSONObject("data"));
                        } else if (code.equals("100")) {
                            callback.call(json.optJSONObject("data"));
                        } else {
                            callback.callError(code, json.getString("msg"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callFailed();
                }
                callback.callFinally();
            }
        });
    }

    /**
     * Builds a fresh AsyncHttpClient or SyncHttpClient on each call instead of the shared
     * ProxyController clients, so nothing configured on those clients applies here. With
     * SyncHttpClient, the request and its callbacks complete before post returns.
     */
    public static void sendRequestWithoutHeader(String urlPath, RequestParams params, final Callback callback, boolean bAsync) {
        AsyncHttpClient client;
        if (bAsync) {
            client = new AsyncHttpClient();
        } else {
            client = new SyncHttpClient();
        }


        String url = ConfigHelper.convertUrl(urlPath);
        Log.i("info", "url=" + url + CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.callFailed();
                callback.callFinally();
                Log.i("info", "callFailed");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                Log.i("info", "res=" + res);
                try {
                    JSONObject json = getJSON(res);
                    if (json == null) {
                        callback.callFailed();
                    } else {
                        String code = json.getString("code");
                        // The routing here differs from the proxy methods. "100" passes the whole
                        // JSON object, while "200" passes "data" through getJSONObject, which
                        // throws when "data" is missing and so ends in callFailed.
                        if (code.equals("100")) {
                            callback.call(json);
                        } else if (code.equals("200")) {
                            callback.call(json.getJSONObject("data"));
                        } else {
                            callback.callError(code, json.getString("msg"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callFailed();
                }
                callback.callFinally();
            }
        });
    }

    /**
     * 返回JSON数据(不考虑嵌套JSON的情况)
     *
     * @return JSONObject
     */
    public static JSONObject getJSON(String response) {
        // Uses the first occurrence of each marker; 6 is the length of "#RESS#". For
        // "abc#RESS#{\"code\":\"200\"}#RESE#", startPos is 3, the cut starts at 9 and yields
        // {"code":"200"}. If either marker is missing, the whole response is parsed, and null is
        // returned when the text is not a JSON object.
        int startPos = response.indexOf("#RESS#");
        int endPos = response.indexOf("#RESE#");

        if (startPos != -1 && endPos != -1) {
            String result = response.substring(startPos + 6, endPos);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return object;
        } else {
            JSONObject object = null;
            try {
                String result = new String(response);
                object = new JSONObject(result);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return object;
        }
    }

    /**
     * Extends the Apache SSLSocketFactory but creates every socket from its own TLS SSLContext,
     * whose trust managers come from truststore.
     */
    public static class SSLSocketFactoryImp extends SSLSocketFactory {
        /**
         * Field initializers run after super(truststore) returns and before the rest of the
         * constructor body, so sslContext exists when init is called below; getInstance can throw
         * NoSuchAlgorithmException, which the constructor declares.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryImp(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // 使用传入的truststore校验服务器证书
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            // Null key managers mean no client certificate is presented, and a null SecureRandom
            // lets the default source be used.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        /**
         * Wraps an already-connected socket in TLS for host and port; autoClose decides whether
         * closing the TLS socket also closes the underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
