/*
 * Builds every chat server address once, when the class loads, from a system property. The
 * property must be set before the class is first used.
 */
package com.brideren.app.Helper;

/**
 * Addresses of the chat server. The base address is the "chat.server" system property, by default
 * the chat server stand-in on this machine (stubs/chat-server.js).
 */
public class URLHelper {
    public static final String base = System.getProperty("chat.server", "http://localhost:3000/");
    /**
     * The socket connects to the same base address as the HTTP calls.
     */
    public static final String socket_url = base;
    /** The stored messages of one request: the request id is appended. */
    public static final String getChat = base + "api/chat/";
}
