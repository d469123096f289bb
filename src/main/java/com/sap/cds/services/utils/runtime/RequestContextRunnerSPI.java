package com.sap.cds.services.utils.runtime;

import com.sap.cds.services.runtime.RequestContextRunner;

import io.opentelemetry.context.Context;

public interface RequestContextRunnerSPI extends RequestContextRunner {

    /**
     * Sets the {@link Context} for the tracing
     *
     * @param ctx Trace Context
     * @return {@link RequestContextRunner}
     */
    RequestContextRunner traceContext(Context ctx);
}
