/* Stand-in for the chat SDK's EMChatManager (the SDK and its service can't be had): talks to the
 * chat relay of the stand-in server (System property "yzx.home" + "/chat/register|login|send|fetch",
 * form posts on background threads), keeps each logged-in user's conversations in memory, polls
 * the relay for new messages while logged in and announces them with the SDK's broadcasts. */
package com.easemob.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

public class EMChatManager {

	private static final String ACTION_NEW_MESSAGE = "com.easemob.chat.NEW_MESSAGE";
	private static final String ACTION_CMD_MESSAGE = "com.easemob.chat.CMD_MESSAGE";
	private static final String ACTION_OFFLINE_MESSAGE = "com.easemob.chat.OFFLINE_MESSAGE";

	private static final int ERROR_NETWORK = -1001;
	private static final int ERROR_REFUSED = -1002;
	private static final int ERROR_NOT_LOGGED_IN = -1003;

	/**
	 * This stub polls the relay every 300 ms for new messages, unlike the real chat SDK, which
	 * holds a connection open and is pushed messages.
	 */
	private static final long FETCH_INTERVAL = 300;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions options = new EMChatOptions();
	/** Conversations per chat user; "" holds those touched while nobody is logged in. */
	private final Map<String, Hashtable<String, EMConversation>> conversationsByUser = new HashMap<String, Hashtable<String, EMConversation>>();
	/** Sends go out one after another, in the order they were asked for. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(daemon("chat-send"));

	// Guarded by this. session changes at every login and logout, which stops the old fetcher.
	private String user;
	private String pwd;
	private int session;

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	/**
	 * Registers a chat account on the relay. Blocks, so callers run it off the main thread. An
	 * account that exists gives an exception whose message contains "conflict".
	 */
	public void createAccountOnServer(String username, String password) throws EaseMobException {
		String reply;
		try {
			reply = post("register", "user", username, "pwd", password);
		} catch (IOException e) {
			throw new EaseMobException("network error: " + e.getMessage());
		}
		if ("ok".equals(reply)) {
			return;
		}
		if ("conflict".equals(reply)) {
			throw new EaseMobException("conflict: user " + username + " already exists");
		}
		throw new EaseMobException("register failed: " + reply);
	}

	/**
	 * Checks the account on the relay on a background thread. On success the fetching of the
	 * user's messages starts; the callback runs on that background thread.
	 */
	public void login(final String username, final String password, final EMCallBack callback) {
		daemon("chat-login").newThread(new Runnable() {
			@Override
			public void run() {
				String reply;
				try {
					reply = post("login", "user", username, "pwd", password);
				} catch (IOException e) {
					if (callback != null)
						callback.onError(ERROR_NETWORK, "network error: " + e.getMessage());
					return;
				}
				if ("ok".equals(reply)) {
					startSession(username, password);
					if (callback != null)
						callback.onSuccess();
				} else if (callback != null) {
					callback.onError(ERROR_REFUSED, reply);
				}
			}
		}).start();
	}

	/** Stops the fetching. The user's conversations stay in memory for the next login. */
	public synchronized void logout() {
		session++;
		user = null;
		pwd = null;
	}

	/** The conversation with username for the logged-in user, made if there is none yet. */
	public EMConversation getConversation(String username) {
		return conversationOf(currentConversations(), username);
	}

	/** A copy of the logged-in user's conversations, keyed by the other side's name. */
	public Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(currentConversations());
	}

	/** Finds a message by id among the logged-in user's conversations, or null. */
	public EMMessage getMessage(String msgId) {
		if (msgId == null)
			return null;
		for (EMConversation c : getAllConversations().values()) {
			EMMessage m = c.findMessage(msgId);
			if (m != null)
				return m;
		}
		return null;
	}

	public void deleteConversation(String username) {
		currentConversations().remove(username);
	}

	public void deleteAllConversation() {
		currentConversations().clear();
	}

	/**
	 * Sends the message to its receipt through the relay on a background thread (the app puts a text
	 * message into its conversation itself). status goes INPROGRESS at once, then SUCCESS or FAIL
	 * before the callback, which runs on the background thread.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		final String from;
		final String password;
		synchronized (this) {
			from = user;
			password = pwd;
		}
		message.setFrom(from);
		message.status = EMMessage.Status.INPROGRESS;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				if (from == null) {
					message.status = EMMessage.Status.FAIL;
					if (callback != null)
						callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
					return;
				}
				String reply;
				try {
					reply = post("send", "user", from, "pwd", password, "to", message.getTo(), "msg",
							message.toJson());
				} catch (IOException e) {
					reply = "network error: " + e.getMessage();
				} catch (JSONException e) {
					reply = "bad message: " + e.getMessage();
				}
				if ("ok".equals(reply)) {
					message.status = EMMessage.Status.SUCCESS;
					if (callback != null)
						callback.onSuccess();
				} else {
					message.status = EMMessage.Status.FAIL;
					if (callback != null)
						callback.onError(ERROR_REFUSED, reply);
				}
			}
		});
	}

	// ---- session and fetching ----

	private void startSession(String username, String password) {
		final int id;
		synchronized (this) {
			id = ++session;
			user = username;
			pwd = password;
		}
		conversationsOf(username);
		final String u = username;
		final String p = password;
		daemon("chat-fetch").newThread(new Runnable() {
			@Override
			public void run() {
				fetchLoop(id, u, p);
			}
		}).start();
	}

	private synchronized boolean isCurrent(int id) {
		return session == id;
	}

	private void fetchLoop(int id, String username, String password) {
		boolean first = true;
		while (isCurrent(id)) {
			List<EMMessage> got = null;
			try {
				String reply = post("fetch", "user", username, "pwd", password);
				if (reply.startsWith("["))
					got = parse(reply);
			} catch (IOException e) {
			}
			if (got != null) {
				if (!got.isEmpty())
					deliver(id, username, got, first);
				first = false;
			}
			try {
				Thread.sleep(FETCH_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static List<EMMessage> parse(String reply) {
		List<EMMessage> list = new ArrayList<EMMessage>();
		try {
			JSONArray arr = new JSONArray(reply);
			for (int i = 0; i < arr.length(); i++) {
				try {
					list.add(EMMessage.fromJson(new JSONObject(arr.getString(i))));
				} catch (Exception e) {
					// a message that can't be read is dropped
				}
			}
		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * On the main looper: text messages go into their conversations; then the broadcasts. The
	 * first fetch after login holds the messages that waited: its text messages are announced by
	 * one offline broadcast. Command messages are announced one by one and not stored.
	 */
	private void deliver(final int id, String username, final List<EMMessage> got, final boolean offline) {
		final Hashtable<String, EMConversation> convs = conversationsOf(username);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean live = isCurrent(id);
				Context context = EMChat.getInstance().getAppContext();
				boolean anyText = false;
				for (EMMessage m : got) {
					if (m.getType() == EMMessage.Type.TXT) {
						if (m.getFrom() == null)
							continue;
						conversationOf(convs, m.getFrom()).addMessage(m);
						anyText = true;
						if (live && !offline && context != null) {
							Intent intent = new Intent(ACTION_NEW_MESSAGE);
							intent.putExtra("msgid", m.getMsgId());
							broadcast(context, intent);
						}
					} else if (live && context != null) {
						Intent intent = new Intent(ACTION_CMD_MESSAGE);
						intent.putExtra("message", m);
						broadcast(context, intent);
					}
				}
				if (live && anyText && context != null) {
					if (offline)
						broadcast(context, new Intent(ACTION_OFFLINE_MESSAGE));
					notice(context);
				}
			}
		});
	}

	private static void broadcast(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** Sound and vibration for arriving text, as the options say. */
	private void notice(Context context) {
		if (!options.notificationEnable)
			return;
		if (options.noticeBySound) {
			try {
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone tone = RingtoneManager.getRingtone(context, uri);
				if (tone != null)
					tone.play();
			} catch (Exception e) {
			}
		}
		if (options.noticedByVibrate) {
			try {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null)
					v.vibrate(200);
			} catch (Exception e) {
			}
		}
	}

	// ---- conversations ----

	private Hashtable<String, EMConversation> currentConversations() {
		String u;
		synchronized (this) {
			u = user;
		}
		return conversationsOf(u);
	}

	/**
	 * In this stub, conversations live only in this map and are lost with the process, unlike the
	 * real chat SDK, which keeps them in a local database.
	 */
	private Hashtable<String, EMConversation> conversationsOf(String username) {
		String key = username == null ? "" : username;
		synchronized (conversationsByUser) {
			Hashtable<String, EMConversation> t = conversationsByUser.get(key);
			if (t == null) {
				t = new Hashtable<String, EMConversation>();
				conversationsByUser.put(key, t);
			}
			return t;
		}
	}

	private static EMConversation conversationOf(Hashtable<String, EMConversation> convs, String username) {
		synchronized (convs) {
			EMConversation c = convs.get(username);
			if (c == null) {
				c = new EMConversation();
				convs.put(username, c);
			}
			return c;
		}
	}

	// ---- relay ----

	private static String home() {
		return System.getProperty("yzx.home", "http://203.0.113.10/wt");
	}

	/** POSTs the form fields (name, value, name, value...) and gives the trimmed text reply. */
	private static String post(String path, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			if (form.length() > 0)
				form.append('&');
			form.append(encode(fields[i])).append('=').append(encode(fields[i + 1]));
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(home() + "/chat/" + path).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1)
					buf.write(b, 0, n);
				return new String(buf.toByteArray(), "UTF-8").trim();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}
}
