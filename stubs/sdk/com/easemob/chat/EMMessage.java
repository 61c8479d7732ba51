/* Stand-in for the chat SDK's EMMessage (the SDK and its service can't be had): one text or command
 * message. It travels through the chat relay of the stand-in server as the JSON that toJson writes
 * and is handed to the app's receivers as a Parcelable. */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

public class EMMessage implements Parcelable {

	/**
	 * In this stub a message can only be text or a command, unlike the Easemob SDK, whose Type
	 * also has image, voice, video, location and file messages.
	 */
	public enum Type {
		TXT, CMD
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		CREATE, INPROGRESS, SUCCESS, FAIL
	}

	public Direct direct = Direct.SEND;
	public volatile Status status = Status.CREATE;

	boolean unread;
	private String msgId;
	private Type type;
	private String from;
	private String to;
	private long msgTime;
	private MessageBody body;
	private final Map<String, String> attributes = new HashMap<String, String>();

	EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage m = new EMMessage(type);
		m.direct = Direct.SEND;
		m.status = Status.CREATE;
		m.msgId = UUID.randomUUID().toString();
		m.msgTime = System.currentTimeMillis();
		return m;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getMsgId() {
		return msgId;
	}

	public Type getType() {
		return type;
	}

	/**
	 * This stub can only set String attributes, unlike the Easemob SDK, which also has
	 * setAttribute overloads that take int and boolean values.
	 */
	public void setAttribute(String key, String value) {
		synchronized (attributes) {
			attributes.put(key, value);
		}
	}

	public String getStringAttribute(String key) throws EaseMobException {
		synchronized (attributes) {
			String v = attributes.get(key);
			if (v == null) {
				throw new EaseMobException("attribute " + key + " not found");
			}
			return v;
		}
	}

	void setFrom(String from) {
		this.from = from;
	}

	/**
	 * {"id":..,"from":..,"to":..,"type":"TXT"|"CMD","text":..(TXT)|"action":..(CMD),"attrs":{..},"time":ms}
	 */
	String toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", msgId);
		o.put("from", from);
		o.put("to", to);
		o.put("type", type.name());
		if (body instanceof TextMessageBody) {
			o.put("text", ((TextMessageBody) body).getMessage());
		} else if (body instanceof CmdMessageBody) {
			o.put("action", ((CmdMessageBody) body).action);
		}
		JSONObject attrs = new JSONObject();
		synchronized (attributes) {
			for (Map.Entry<String, String> en : attributes.entrySet()) {
				attrs.put(en.getKey(), en.getValue());
			}
		}
		o.put("attrs", attrs);
		o.put("time", msgTime);
		return o.toString();
	}

	/** A message that arrived from the relay: direct RECEIVE, status SUCCESS. */
	static EMMessage fromJson(JSONObject o) throws JSONException {
		Type t = Type.valueOf(o.getString("type"));
		EMMessage m = new EMMessage(t);
		m.direct = Direct.RECEIVE;
		m.status = Status.SUCCESS;
		m.msgId = o.optString("id", UUID.randomUUID().toString());
		m.from = o.optString("from", null);
		m.to = o.optString("to", null);
		m.msgTime = o.optLong("time", System.currentTimeMillis());
		if (t == Type.TXT) {
			m.body = new TextMessageBody(o.optString("text", ""));
		} else {
			m.body = new CmdMessageBody(o.optString("action", ""));
		}
		JSONObject attrs = o.optJSONObject("attrs");
		if (attrs != null) {
			Iterator<String> keys = attrs.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				m.attributes.put(k, attrs.optString(k));
			}
		}
		return m;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeString(direct.name());
		dest.writeString(status.name());
		dest.writeString(msgId);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeLong(msgTime);
		if (body instanceof TextMessageBody) {
			dest.writeInt(1);
			dest.writeString(((TextMessageBody) body).getMessage());
		} else if (body instanceof CmdMessageBody) {
			dest.writeInt(2);
			dest.writeString(((CmdMessageBody) body).action);
		} else {
			dest.writeInt(0);
		}
		synchronized (attributes) {
			dest.writeInt(attributes.size());
			for (Map.Entry<String, String> en : attributes.entrySet()) {
				dest.writeString(en.getKey());
				dest.writeString(en.getValue());
			}
		}
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {

		@Override
		public EMMessage createFromParcel(Parcel in) {
			EMMessage m = new EMMessage(Type.valueOf(in.readString()));
			m.direct = Direct.valueOf(in.readString());
			m.status = Status.valueOf(in.readString());
			m.msgId = in.readString();
			m.from = in.readString();
			m.to = in.readString();
			m.msgTime = in.readLong();
			int kind = in.readInt();
			if (kind == 1) {
				m.body = new TextMessageBody(in.readString());
			} else if (kind == 2) {
				m.body = new CmdMessageBody(in.readString());
			}
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String k = in.readString();
				m.attributes.put(k, in.readString());
			}
			return m;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
