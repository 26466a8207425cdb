/*
 * Holds one chat item that never changes once built. The nested Builder collects the type,
 * username and message, and build copies them into a new Message. Message has getters only, so the
 * Builder is the sole place where values are set.
 */
package com.brideren.app.Fragment;

/**
 * One chat item. Its type (0 or 1) picks the row layout, its username is the image address that
 * the row loads, and its message is the text shown.
 */
public class Message {
    private int mType;
    private String mUsername;
    private String mMessage;

    /**
     * Private, so Builder.build is the only way to create a Message.
     */
    private Message() {
    }

    public int getType() {
        return this.mType;
    }

    public String getUsername() {
        return this.mUsername;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public static class Builder {
        /**
         * The type is fixed when the Builder is made. Username and message stay null unless their
         * setters are called.
         */
        private final int mType;
        private String mUsername;
        private String mMessage;

        public Builder(int type) {
            this.mType = type;
        }

        public Builder username(String username) {
            this.mUsername = username;
            return this;
        }

        public Builder message(String message) {
            this.mMessage = message;
            return this;
        }

        /**
         * Each call makes a new Message from the Builder's current values, so one Builder can
         * produce several items.
         */
        public Message build() {
            Message message = new Message();
            message.mType = this.mType;
            message.mUsername = this.mUsername;
            message.mMessage = this.mMessage;
            return message;
        }
    }
}
