/*
 * Tests ResilienceConfig. waitFor checks until a condition holds. tryWhile repeats while a
 * condition holds. Both have a retry limit. The test also covers the wait times given by each
 * WaitTimeCalculation. A 1 ms base wait keeps the loops fast.
 */
package com.sap.cds.services.utils.lib.tools.api;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.services.utils.lib.tools.api.ResilienceConfig.WaitTimeCalculation;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ResilienceConfigTest {

	/**
	 * Counts condition evaluations.
	 */
	private final AtomicInteger checks = new AtomicInteger();

	private static ResilienceConfig config(int retries, WaitTimeCalculation calculation) {
		return ResilienceConfig.builder().numOfRetries(retries).baseWaitTime(Duration.ofMillis(1))
				.waitTimeCalculation(calculation).build();
	}

	@Test
	void waitForChecksUntilConditionHolds() {
		// With 3 retries the condition turns true on the third check, so waitFor succeeds after
		// exactly three checks.
		assertTrue(config(3, WaitTimeCalculation.LINEAR).waitFor(() -> checks.incrementAndGet() == 3));
		assertEquals(3, checks.get());
	}

	@Test
	void waitForGivesUpAfterRetriesOrOnFailure() {
		// Two retries mean three checks in all (first plus two) before waitFor returns false.
		assertFalse(config(2, null).waitFor(() -> checks.incrementAndGet() < 0));
		assertEquals(3, checks.get());
		// A condition that throws yields false instead of propagating.
		assertFalse(config(2, null).waitFor(() -> {
			throw new IllegalStateException();
		}));
	}

	@Test
	void tryWhileWaitsWhileConditionHolds() {
		// The condition is true at check 1 and false at check 2, so tryWhile stops and reports
		// success.
		assertTrue(config(3, WaitTimeCalculation.EXP).tryWhile(() -> checks.incrementAndGet() < 2));
		assertEquals(2, checks.get());
		// A condition that never turns false exhausts the retry and gives false.
		assertFalse(config(1, null).tryWhile(() -> true));
	}

	@Test
	void waitTimesGrowByCalculation() {
		Duration base = Duration.ofMillis(10);
		// For base 10 ms and n = 3: no calculation keeps 10 ms, LINEAR gives 30 ms and EXP gives
		// 40 ms.
		assertEquals(Duration.ofMillis(10), config(0, null).getWaitTimeFunction().waitTime(base, 3));
		assertEquals(Duration.ofMillis(30), config(0, WaitTimeCalculation.LINEAR).getWaitTimeFunction().waitTime(base, 3));
		assertEquals(Duration.ofMillis(40), config(0, WaitTimeCalculation.EXP).getWaitTimeFunction().waitTime(base, 3));
	}

}
