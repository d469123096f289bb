package com.sap.cds.services.utils;

/**
 * Provides event handler ordering constants that can be used as order value of
 * <code>@Before</code>, <code>@On</code> and <code>@After</code> event handlers. They can be used
 * to place custom event handlers relative to the default event handlers defined by the CDS
 * services.
 * <br>
 * It is a good practice to align custom event handler orders with the related default event
 * handler orders.
 * <br>
 * Note: CDS services define only a subset of all possible event handlers.
 */
public interface OrderConstants {

  /**
   * Default event handler order constants for <code>@On</code>.
   */
  interface On {
    /**
     * Default event handler order for <code>@On</code>.
     */
    int DEFAULT_ON = 11000;

    /**
     * Event handler order which might reject an event.
     */
    int REJECT = Integer.MAX_VALUE;

    /**
     * Event handler order which might mark an event as already handled.
     */
    int AUTO_COMPLETE = Integer.MAX_VALUE - 1;

    /**
     * Default event handler order for feature toggle implementations.
     */
    int FEATURE = 10900;

    /**
     * Default event handler order for priority event handlers which should be executed before next
     * <code>@On</code> event handlers.
     */
    int PRIORITY = -9900;
  }

  /**
   * Default event handler order constants for <code>@Before</code>.
   */
  interface Before {
    /**
     * Order to define custom transaction handling.
     */
    int TRANSACTION_BEGIN = -12000;

    /**
     * Order to check whether the entity fits the event.
     */
    int CHECK_ENTITY_FITS = -11000;

    /**
     * Order to check the statement.
     */
    int CHECK_STATEMENT = -10900;

    /**
     * Order of static authorization checks.
     */
    int CHECK_STATIC_AUTHORIZATION = -10800;

    /**
     * Order of authorization checks, same as {@link #CHECK_STATIC_AUTHORIZATION}.
     */
    int CHECK_AUTHORIZATION = CHECK_STATIC_AUTHORIZATION;

    /**
     * Order of instance-based authorization checks which might reject the event.
     */
    int CHECK_INSTANCE_BASED_AUTHORIZATION_REJECTION = -10700;

    /**
     * Order of instance-based authorization checks.
     */
    int CHECK_INSTANCE_BASED_AUTHORIZATION = -10600;

    /**
     * Order of capability checks.
     */
    int CHECK_CAPABILITIES = -10500;

    /**
     * Order to filter out fields where the current user is not authorized to read.
     */
    int FILTER_FIELDS = -10400;

    /**
     * Order to filter out <code>IsActiveEntity</code> and <code>HasActiveEntity</code> if they are not explicitly requested.
     */
    int FILTER_DRAFT_META = -10300;

    /**
     * Order to search for draft-meta entity in the local datastore and execute any draft-specific logic (e.g. constraints, check shared locks) if necessary.
     */
    int CALCULATE_DRAFT_META = -10200;

    /**
     * Order to calculate fields.
     */
    int CALCULATE_FIELDS = 11000;

    /**
     * Order to validate fields.
     */
    int VALIDATE_FIELDS = 11100;

    /**
     * Order for marking the event as failed if one of the previous event handlers reported an error.
     */
    int THROW_IF_ERROR = 11200;

    /**
     * Default order for adapting a statement, executed after all default {@link Before} handlers.
     */
    int ADAPT_STATEMENT = 11300;
  }

  /**
   * Default event handler order constants for <code>@After</code>.
   */
  interface After {
    /**
     * Order of instance-based authorization checks of the payload.
     */
    int CHECK_INSTANCE_BASED_PAYLOAD_AUTHORIZATION = -11100;

    /**
     * Default order for adding calculated fields to a result object before checking runtime constraints.
     */
    int ADD_FIELDS = -11000;

    /**
     * Default order for all auditing operations.
     */
    int AUDIT = -10900;

    /**
     * Order to check constraints.
     */
    int CHECK_CONSTRAINTS = 10500;

    /**
     * Default order for marking the event as failed if one of the previous event handlers reported an error.
     */
    int THROW_IF_ERROR = 11000;
  }
}
