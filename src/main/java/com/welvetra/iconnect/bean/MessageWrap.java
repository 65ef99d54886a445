/*
 * Immutable wrapper holding one string, created only through the static getInstance factory.
 */
package com.welvetra.iconnect.bean;

public class MessageWrap  {
    public final String message;

    public static MessageWrap getInstance(String message) {
        return new MessageWrap(message);
    }

    private MessageWrap(String message) {
        this.message = message;
    }
}
