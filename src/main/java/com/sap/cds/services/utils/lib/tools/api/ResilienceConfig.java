/*
 * Holds a retry policy and uses it to poll a condition: a number of retries, a base wait time and
 * a choice of how wait times grow. The policy can come from the setters, from the builder or from
 * the shared NONE instance. waitFor maps the WaitTimeCalculation to one of the wait time functions
 * of Retry and builds a Retry from these values. It then repeats the check until it reports true
 * or the Retry call ends in an exception. tryWhile reuses waitFor with the condition inverted.
 */
package com.sap.cds.services.utils.lib.tools.api;

import com.sap.cds.services.utils.lib.tools.exception.InternalException;
import com.sap.cds.services.utils.lib.tools.impl.Retry;
import com.sap.cds.services.utils.lib.tools.impl.WaitTimeFunction;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A configuration to create waiting with retries, until a certain check or event.
 */
public class ResilienceConfig
{
    /**
     * Default {@link ResilienceConfig} without retries and without wait time.
     */
    public static final ResilienceConfig NONE =
            new ResilienceConfig(0, Duration.ZERO, WaitTimeCalculation.CONSTANT);

    /**
     * Number of retries handed to Retry in waitFor; it stays 0 with the no-argument constructor or
     * when the builder is not given a value.
     */
    private int numOfRetries;

    /**
     * Base wait time handed to Retry, from which the wait time function derives each actual wait;
     * it is null after the no-argument constructor until set, while NONE uses Duration.ZERO.
     */
    private Duration baseWaitTime;

    /**
     * Chooses the wait time function in getWaitTimeFunction; defaults to CONSTANT.
     */
    private WaitTimeCalculation waitTimeCalculation = WaitTimeCalculation.CONSTANT;

    /**
     * Setting retry interval is not supported, always throws.
     * 
     * @param retryInterval retry interval.
     */
    public void setRetryInterval(Duration retryInterval)
    {
        // Rejects every call, so code that still sets a retry interval fails at once rather than
        // being silently ignored; waits are driven only by the base wait time and the wait time
        // calculation.
        throw new IllegalArgumentException("Parameter retry Interval is not supported anymore.");
    }

    /**
     * Constructor.
     */
    public ResilienceConfig()
    {
    }
    
    /**
     * Used by NONE and by the builder; unlike setWaitTimeCalculation it replaces a null
     * calculation with CONSTANT, so a builder given null still yields CONSTANT.
     */
    protected ResilienceConfig(int numOfRetries, Duration baseWaitTime, WaitTimeCalculation waitTimeCalculation)
    {
        this.numOfRetries = numOfRetries;
        this.baseWaitTime = baseWaitTime;
        this.waitTimeCalculation =
                (waitTimeCalculation != null) ? waitTimeCalculation : WaitTimeCalculation.CONSTANT;
        }

    /**
     * Getter for number of retries.
     * 
     * @return number of retries.
     */
    public int getNumOfRetries()
    {
        return numOfRetries;
    }


    /**
     * Getter for base time between retries.
     * 
     * @return base waiting time between retries. Actual wait times depend on {@link #getWaitTimeCalculation()}.
     */
    public Duration getBaseWaitTime()
    {
        return baseWaitTime;
    }


    /**
     * Setter for number of retries.
     * 
     * @param numOfRetries number of retries.
     */
    public void setNumOfRetries(int numOfRetries)
    {
        this.numOfRetries = numOfRetries;
    }

    /**
     * Setter for base time between retries.
     * 
     * @param baseWaitTime base time.
     */
    public void setBaseWaitTime(Duration baseWaitTime)
    {
        this.baseWaitTime = baseWaitTime;
    }

    /**
     * Getter for the {@link WaitTimeCalculation}. The default is {@link WaitTimeCalculation#CONSTANT}.
     * 
     * @return wait time calculation.
     */
    public WaitTimeCalculation getWaitTimeCalculation()
    {
        return waitTimeCalculation;
    }
    
    /**
     * Setter for the {@link WaitTimeCalculation}.
     * 
     * @param waitTimeCalculation wait time calculation.
     */
    public void setWaitTimeCalculation(WaitTimeCalculation waitTimeCalculation)
    {
        this.waitTimeCalculation = waitTimeCalculation;
    }

    /**
     * Generates builder.
     * 
     * @return builder.
     */
    public static ResilienceConfigBuilder builder()
    {
        return new ResilienceConfigBuilder();
    }

    /**
     * Enumeration for the different ways wait times can be calculated between retries.
     * <p>
     * The default method is {@link #CONSTANT}.
     */
    public enum WaitTimeCalculation
    {
        //@formatter:off
        LINEAR,
        EXP,
        CONSTANT
        //@formatter:on
    }


    /**
     * Builder for {@link ResilienceConfig}.
     */
    public static final class ResilienceConfigBuilder
    {
        private int numOfRetries;

        private Duration baseWaitTime;

        private WaitTimeCalculation waitTimeCalculation = WaitTimeCalculation.CONSTANT;

        /**
         * Private so builders come only from ResilienceConfig.builder(); the defaults match the
         * no-argument constructor: 0 retries, null base wait time, CONSTANT.
         */
        private ResilienceConfigBuilder()
        {
        }

        /**
         * Sets number of retries.
         * 
         * @param numOfRetries retries.
         * 
         * @return builder.
         */
        public ResilienceConfigBuilder numOfRetries(int numOfRetries)
        {
            this.numOfRetries = numOfRetries;
            return this;
        }

        /**
         * Sets wait time between retries.
         * 
         * @param baseWaitTime wait time.
         * 
         * @return builder.
         */
        public ResilienceConfigBuilder baseWaitTime(Duration baseWaitTime)
        {
            this.baseWaitTime = baseWaitTime;
            return this;
        }

        /**
         * Sets the method how wait times between retries are calculated.
         * <p>
         * For details see {@link WaitTimeCalculation}
         * 
         * @param waitTimeCalculation wait time calculation.
         * 
         * @return builder.
         */
        public ResilienceConfigBuilder waitTimeCalculation(WaitTimeCalculation waitTimeCalculation)
        {
            this.waitTimeCalculation = waitTimeCalculation;
            return this;
        }

        /**
         * Creates instance of {@link ResilienceConfig}, with stored parameters.
         *
         * @return resilience configuration.
         */
        public ResilienceConfig build()
        {
            // Goes through the protected constructor, so a null calculation becomes CONSTANT;
            // every call returns a new instance, so one builder can produce several configs.
            return new ResilienceConfig(numOfRetries, baseWaitTime, waitTimeCalculation);
        }
    }

    /**
     * Waits until supplied function returns true.
     *
     * @param finished provider for booleans that signals the end of the waiting.
     *
     * @return true, if finished, false otherwise (e.g. after timeout).
     */
    public boolean waitFor(BooleanSupplier finished)
    {
        WaitTimeFunction waitTimeFunction = getWaitTimeFunction();

        // Retries only on InternalException, the type the check below throws while the condition
        // is false, so each unfinished check counts as one retriable failure.
        Retry retry = Retry.RetryBuilder.create()
                                  .numOfRetries(numOfRetries)
                                  .baseWaitTime(baseWaitTime)
                                  .waitTimeFunction(waitTimeFunction)
                                  .retryExceptions(InternalException.class)
                                  .build();

        try
        {
            return retry.execute(() -> {
                if (finished.getAsBoolean())
                {
                    return true;
                }
                else
                {
                    // Reports "not finished" to Retry as a failure of the type it was told to
                    // retry.
                    throw new InternalException("Not finished yet.");
                }
            });
        }
        catch (Exception ex)
        {
            // Any exception leaving execute is reported as false instead of being propagated,
            // whether it is the InternalException of an unfinished check or one thrown by the
            // supplier itself.
            return false;
        }
    }

    /**
     * Waits while supplied function returns true.
     *
     * @param whileCond provider for booleans that signals the waiting.
     *
     * @return true, if finished, false otherwise (e.g. after timeout).
     */
    public boolean tryWhile(BooleanSupplier whileCond)
    {
        // Inverts the condition so waiting ends as soon as whileCond returns false; for example,
        // tryWhile(() -> busy) returns true the first time busy is false and false if busy stays
        // true until waitFor gives up.
        return waitFor(() -> !whileCond.getAsBoolean());
    }

    /**
     * Provides wait time function.
     *
     * @return wait time function depending on {@link WaitTimeCalculation}
     */
    public WaitTimeFunction getWaitTimeFunction()
    {
        WaitTimeFunction waitTimeFunction;

        // Maps each WaitTimeCalculation to the matching shared function constant in Retry; waitFor
        // calls this on every invocation, so changing the setting affects the next wait.
        switch (waitTimeCalculation)
        {
            case CONSTANT:
                waitTimeFunction = Retry.CONSTANT_WAIT_TIME_FUNCTION;
                break;
            case LINEAR:
                waitTimeFunction = Retry.LINEAR_WAIT_TIME_FUNCTION;
                break;
            case EXP:
                waitTimeFunction = Retry.EXP_WAIT_TIME_FUNCTION;
                break;
            default:
                // never reached, all values are covered
                waitTimeFunction = Retry.CONSTANT_WAIT_TIME_FUNCTION;
        }

        return waitTimeFunction;
    }
}
