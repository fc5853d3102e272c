// Stand-in for the Urban Airship push SDK (not served in the version the app uses). No inbox is
// fetched: it holds the messages handed to addMessage, newest first.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.List;

public class RichPushInbox {

	private static final RichPushInbox sShared = new RichPushInbox();

	private final List<RichPushMessage> messages = new ArrayList<RichPushMessage>();

	public static RichPushInbox shared() {
		return sShared;
	}

	/** Stand-in only: puts a message in the inbox. */
	public synchronized void addMessage(RichPushMessage message) {
		messages.add(0, message);
	}

	public synchronized List<RichPushMessage> getMessages() {
		return new ArrayList<RichPushMessage>(messages);
	}

	public synchronized RichPushMessage getMessage(String messageId) {
		for (RichPushMessage message : messages) {
			if (message.getMessageId().equals(messageId)) {
				return message;
			}
		}
		return null;
	}
}
