/*
 * Holds one chat message's text and the side flag that picks its bubble layout.
 */
package com.valnorix.androsiri;

public class ChatMessageOld {

    public boolean left;
    public String message;

    public ChatMessageOld(boolean left, String message) {
        super();
        this.left = left;
        this.message = message;
    }
}
