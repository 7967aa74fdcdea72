/*
 * Outcomes a service call can report, from success to HTTP-style failures.
 */
package app.config;

public enum ServiceStatus {
    FORBIDDEN,
    PAGE_NOT_FOUND,
    SUCCESS,
    SERVICE_UNAVAILABLE,
    NETOWRK_UNAVAILABLE,
    GENERIC_ERROR
}
