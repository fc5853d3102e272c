// Stand-in for the Urban Airship push SDK (not served in the version the app uses): a message of
// the rich push inbox.
package com.urbanairship.richpush;

import java.util.Date;

public class RichPushMessage {

	private final String messageId;
	private final String title;
	private final Date sentDate;
	private final String messageBodyUrl;
	private boolean read;

	public RichPushMessage(String messageId, String title, Date sentDate, String messageBodyUrl) {
		this.messageId = messageId;
		this.title = title;
		this.sentDate = sentDate;
		this.messageBodyUrl = messageBodyUrl;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public String getMessageBodyUrl() {
		return messageBodyUrl;
	}

	public boolean isRead() {
		return read;
	}

	public void markRead() {
		read = true;
	}
}
