/*
 * Sends each message as a text message to a named topic over a broker connection that the emitter
 * keeps for its whole life. Every call opens its own session, which is non-transacted and
 * auto-acknowledging, so a send needs no commit.
 */
package com.sap.cds.services.utils.messaging.jms;

import com.sap.cds.services.ServiceException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Sends text messages to topics of a broker connection.
 */
class MessageEmitter {

	private final Connection connection;

	MessageEmitter(Connection connection) {
		this.connection = connection;
	}

	public void emitTopicMessage(String topic, String message) {
		// The try-with-resources closes the session after the send, and with it the producer made
		// from that session.
		try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			MessageProducer producer = session.createProducer(session.createTopic(topic));
			producer.send(session.createTextMessage(message));
		} catch (JMSException e) {
			// A failure at any step, whether creating the session, the topic or the message or
			// sending it, becomes a ServiceException that names the topic.
			throw new ServiceException("Failed to emit a message to topic ''{0}''", topic, e);
		}
	}

}
