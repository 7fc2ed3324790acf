// Stand-in for the Hyphenate (Easemob) chat SDK: the chat client. Sign-in asks the chat server (the
// stand-in backend's chat_login: the user and the chat password the app's server hands out); the
// session, conversations and groups are kept in the app's files (a SharedPreferences file and one
// SQLite file per user). While signed in, a worker thread fetches the user's events from the chat
// server (chat_events) and hands each to the static deliver(String) (messages on the main looper);
// the group "server" calls fetch them too before they answer. Sent messages go to the chat server
// (see EMChatManager.sendMessage).
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;

import org.json.JSONException;
import org.json.JSONObject;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();
    /** The chat server: the stand-in backend's chat endpoints. */
    private static final String SERVER = "http://api.example/hx/";
    private static final long POLL_MILLIS = 300;

    private Context context;
    private SharedPreferences prefs;
    private Handler mainHandler;
    private String currentUser;
    private String password;
    private Thread poller;
    private boolean connected;
    private EMChatStore store;
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    /**
     * Binds the client to the app; a user still signed in from an earlier run is signed in again.
     */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (this.context == appContext) {
            return;
        }
        if (this.context != null) {
            // A new application object (a host that runs the app again in this process): the
            // old one's session and listeners go.
            if (store != null) {
                store.close();
                store = null;
            }
            currentUser = null;
            connected = false;
            poller = null;
            connectionListeners.clear();
            chatManager.resetListeners();
            groupManager.resetListeners();
        }
        this.context = appContext;
        prefs = this.context.getSharedPreferences("hyphenate_session", Context.MODE_PRIVATE);
        mainHandler = new Handler(Looper.getMainLooper());
        String user = prefs.getString("user", null);
        if (user != null) {
            signIn(user, prefs.getString("pwd", ""));
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Signs in at the chat server; the answer comes on the main thread. The user already signed in
     * gets EMError.USER_ALREADY_LOGIN (200), a wrong password EMError.INVALID_PASSWORD, no answer
     * EMError.SERVER_NOT_REACHABLE.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        int code;
        String error;
        synchronized (this) {
            if (context == null) {
                code = EMError.GENERAL_ERROR;
                error = "EMClient is not initialized";
            } else if (username == null || username.trim().length() == 0) {
                code = EMError.INVALID_USER_NAME;
                error = "invalid user name";
            } else if (password == null || password.length() == 0) {
                code = EMError.INVALID_PASSWORD;
                error = "invalid password";
            } else if (username.equals(currentUser) && connected) {
                code = EMError.USER_ALREADY_LOGIN;
                error = "User is already login";
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int code = 0;
                        String error = null;
                        try {
                            int status = request("chat_login", username, password).getResponseCode();
                            if (status == HttpURLConnection.HTTP_OK) {
                                synchronized (EMClient.this) {
                                    signIn(username, password);
                                }
                            } else {
                                code = EMError.INVALID_PASSWORD;
                                error = "invalid user or password";
                            }
                        } catch (IOException e) {
                            code = EMError.SERVER_NOT_REACHABLE;
                            error = e.toString();
                        }
                        answer(callback, code, error);
                    }
                }, "hyphenate-login").start();
                return;
            }
        }
        answer(callback, code, error);
    }

    private void answer(final EMCallBack callback, final int code, final String error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, error);
                }
            }
        });
    }

    public int logout(boolean unbindToken) {
        synchronized (this) {
            if (prefs != null) {
                prefs.edit().clear().commit();
            }
            if (store != null) {
                store.close();
                store = null;
            }
            currentUser = null;
            password = null;
            connected = false;
            poller = null;
        }
        chatManager.reset();
        groupManager.reset();
        post(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onDisconnected(EMError.USER_NOT_LOGIN);
                }
            }
        });
        return 0;
    }

    public void logout(boolean unbindToken, final EMCallBack callback) {
        logout(unbindToken);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public synchronized boolean updateCurrentUserNick(String nickname) {
        if (currentUser == null || prefs == null) {
            return false;
        }
        prefs.edit().putString("nick", nickname).apply();
        return true;
    }

    public synchronized String getCurrentUserNick() {
        return prefs == null ? null : prefs.getString("nick", currentUser);
    }

    /**
     * The server bridge's entry. json is one event:
     * {"event":"message", "from", "to", "chatType":"Chat"|"GroupChat", "type":"TXT"|"FILE"|"IMAGE"|"CMD",
     * "text" | "fileName","remoteUrl","secret","fileSize", "attributes":{...}, optional "msgId", "time"};
     * {"event":"group", "groupId", "groupName", "owner", "members":[...], "public", "allowInvites"};
     * {"event":"groupDestroyed", "groupId"}.
     * Returns false when nobody is signed in or the event is not understood.
     */
    public static boolean deliver(String json) {
        EMClient client = getInstance();
        if (client.store() == null) {
            return false;
        }
        try {
            JSONObject event = new JSONObject(json);
            String kind = event.optString("event", "message");
            if ("message".equals(kind)) {
                event.remove("direct");
                client.chatManager.onMessageFromServer(EMMessage.fromJson(event));
            } else if ("group".equals(kind)) {
                client.groupManager.onGroupFromServer(EMGroup.fromJson(event));
            } else if ("groupDestroyed".equals(kind)) {
                client.groupManager.onGroupDestroyed(event.getString("groupId"));
            } else {
                return false;
            }
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }

    private void signIn(String username, String password) {
        if (store != null) {
            store.close();
        }
        chatManager.reset();
        groupManager.reset();
        currentUser = username;
        this.password = password;
        store = new EMChatStore(context, username);
        connected = true;
        prefs.edit().putString("user", username).putString("pwd", password).commit();
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(Thread.currentThread());
            }
        }, "hyphenate-events");
        poller.setDaemon(true);
        poller.start();
        post(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        });
    }

    /** The bridge: fetches the events waiting at the chat server until this thread is no longer the poller. */
    private void poll(Thread me) {
        while (true) {
            String user;
            String pwd;
            synchronized (this) {
                if (poller != me) {
                    return;
                }
                user = currentUser;
                pwd = password;
            }
            try {
                fetchEvents(user, pwd);
                Thread.sleep(POLL_MILLIS);
            } catch (IOException | JSONException e) {
                // the chat server is out of reach: asked again at the next turn
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException stop) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Fetches the events waiting at the chat server now; the groups' are taken in at once (the
     * group "server" calls rely on them), the messages are handed in on the main looper.
     */
    void fetchEvents() {
        String user;
        String pwd;
        synchronized (this) {
            user = currentUser;
            pwd = password;
        }
        if (user != null) {
            try {
                fetchEvents(user, pwd);
            } catch (IOException | JSONException e) {
                // out of reach: what was taken in before stands
            }
        }
    }

    private void fetchEvents(String user, String pwd) throws IOException, JSONException {
        HttpURLConnection connection = request("chat_events", user, pwd);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return;
        }
        JSONArray events = new JSONArray(read(connection.getInputStream()));
        for (int i = 0; i < events.length(); i++) {
            final String event = events.getString(i);
            if (new JSONObject(event).optString("event").startsWith("group")) {
                deliver(event);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(event);
                    }
                });
            }
        }
    }

    /**
     * POSTs body to an endpoint of the chat server as the signed-in user; returns the answer, or
     * throws when the server is out of reach or refuses.
     */
    String call(String endpoint, byte[] body) throws IOException {
        String user;
        String pwd;
        synchronized (this) {
            user = currentUser;
            pwd = password;
        }
        if (user == null) {
            throw new IOException("not signed in");
        }
        HttpURLConnection connection = request(endpoint, user, pwd);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.getOutputStream().write(body);
        connection.getOutputStream().close();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(endpoint + ": HTTP " + status);
        }
        return read(connection.getInputStream());
    }

    private static HttpURLConnection request(String endpoint, String user, String pwd) throws IOException {
        URL url = new URL(SERVER + endpoint + "?ssn=" + URLEncoder.encode(user, "UTF-8")
                + "&pwd=" + URLEncoder.encode(pwd == null ? "" : pwd, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    synchronized EMChatStore store() {
        return store;
    }

    synchronized Context context() {
        return context;
    }

    void post(Runnable runnable) {
        Handler handler = mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
