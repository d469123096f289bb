package com.sap.cds.services.utils.messaging.service;

import java.util.Objects;

/**
 * An event of a messaging service and the name of its topic at the broker.
 */
public class MessageTopic {

	private final String event;
	private final String brokerName;

	public MessageTopic(String event, String brokerName) {
		this.event = event;
		this.brokerName = brokerName;
	}

	public String getEvent() {
		return event;
	}

	public String getBrokerName() {
		return brokerName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MessageTopic other && Objects.equals(event, other.event)
				&& Objects.equals(brokerName, other.brokerName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(event, brokerName);
	}

}
