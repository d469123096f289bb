package com.sap.cds.services.utils.messaging;

import com.sap.cds.services.ServiceCatalog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This initializer helper creates an initialization thread running the initialization of configured/available message brokers. The initialization helps 
 * to create message queues that are used on the reception of CDS service events, and thus cannot be created on the fly on event processing, but should exist 
 * before sending the CDS event/command.
 */
public class MessagingInitializer {
	private static final Logger logger = LoggerFactory.getLogger(MessagingInitializer.class);

	private static Object initLock = new Object();
	private static boolean initialized = false;
	
	/**
	 * Creates an async initialization thread running the initialization of configured/available message brokers that can be waited on. Any application initialization that makes 
	 * use of the messaging features (mostly messaging enabled event declarations), should wait for the initialization to be finished.
	 * @param catalog The catalog of CDS services
	 */
	public static void initializeConnections(ServiceCatalog catalog) {
		run("Initialize-Messaging-Connections", () -> {
			synchronized (initLock) {
				catalog.getServices(MessagingServiceSPI.class).forEach(messagingService -> {
					logger.info("Started messaging connection initialization for service '{}'", messagingService.getName());
					try {
						messagingService.connect();
						logger.info("Finished messaging connection initialization for service '{}'", messagingService.getName());
					} catch (Throwable t) {
						logger.warn("Could not initialize messaging connection for service '{}'", messagingService.getName(), t);
					}
				});

				initialized = true;
				initLock.notifyAll();
			}
		});
	}

	/**
	 * Creates an async thread that waits for the messaging connection initialization (option: spawned from the initialization thread created by 
	 * {@link #initializeConnections(ServiceCatalog)}) and afterwards executes an appliation defined post-connection-handling.
	 * @param name Name of the initialization that should be performed after broker connections have been initialized
	 * @param action the initialization to be performed after the broker connections have been initialized
	 */
	public static void runAfterConnectionsInitialization(String name, Runnable action) {
		run(name, () -> {
			synchronized (initLock) {
				logger.info("Waiting for broker connection initialization.");
				while(!initialized) {
					try {
						initLock.wait(5000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			try {
				action.run();
			} catch(Throwable t) {
				logger.error("The post connectors initialization could not be properly performed!", t);
			}
		});	
	}

	/**
	 * Waits synchronously until the connectors initialization as been successfully finished, or the waiting thread is
	 * interrupted.
	 */
	public static void waitForConnectionsInitialization() {
		synchronized (initLock) {
			logger.info("Waiting for broker connection initialization.");
			while(!initialized) {
				try {
					initLock.wait(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
	
	/**
	 * Private thread runner helper function
	 * @param name The name of the thread
	 * @param action The action to be performed
	 */
	private static void run(String name, Runnable action) {
		Thread runner = new Thread(action, name);
		runner.setDaemon(true);
		runner.start();
	}

}
