/* Stand-in for the chat SDK's EMChatOptions (the SDK and its service can't be had): the options the
 * app sets. Notification, sound and vibrate are read by the stand-in chat manager when a text
 * message arrives; the others change nothing in the stand-in. */
package com.easemob.chat;

public class EMChatOptions {

	volatile boolean notificationEnable = true;
	volatile boolean noticeBySound = true;
	volatile boolean noticedByVibrate = true;

	EMChatOptions() {
	}

	public void setUseRoster(boolean useRoster) {
	}

	public void setAcceptInvitationAlways(boolean acceptInvitationAlways) {
	}

	public void setUseSpeaker(boolean useSpeaker) {
	}

	public void setShowNotificationInBackgroud(boolean show) {
	}

	public void setNotificationEnable(boolean enable) {
		this.notificationEnable = enable;
	}

	public void setAutoConversatonsLoaded(boolean loaded) {
	}

	public void setNoticeBySound(boolean bySound) {
		this.noticeBySound = bySound;
	}

	public boolean getNoticedBySound() {
		return noticeBySound;
	}

	public void setNoticedByVibrate(boolean byVibrate) {
		this.noticedByVibrate = byVibrate;
	}

	public boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}
}
