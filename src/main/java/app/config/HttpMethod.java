/*
 * The four HTTP verbs a request can be sent with.
 */
package app.config;

public enum  HttpMethod {
    GET,
    POST,
    DELETE,
    PUT
}
