package com.valnorix.androsiri;

public class ChatMessage extends ChatMessageOld {

    /**
     * Set by MainActivity for its messages that recommend the other application.
     */
    public boolean adToMyApplication;

    public ChatMessage(String message, boolean left, boolean adToMyApplication) {
        super(left, message);
        this.adToMyApplication = adToMyApplication;
    }
}
