// Stand-in for the application server API's exception.
package com.zaldetra.arsys.api;

public class ARException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int messageType;
    private final int messageNumber;

    public ARException(int messageType, int messageNumber, String message) {
        super(message);
        this.messageType = messageType;
        this.messageNumber = messageNumber;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getMessageNumber() {
        return messageNumber;
    }
}
