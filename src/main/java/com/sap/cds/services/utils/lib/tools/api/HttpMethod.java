/*
 * Lists the five HTTP request methods a service call can choose from.
 */
package com.sap.cds.services.utils.lib.tools.api;

/**
 * A particular method of an HTTP request.
 */
public enum HttpMethod
{
    GET, PUT, POST, DELETE, PATCH
}
