package com.valnorix.androsiri;

import android.content.Context;

import java.util.List;

/**
 * The chat list's adapter: ChatArrayAdapter draws every bubble.
 */
public class ChatMessageAdapter extends ChatArrayAdapter {

    public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
        super(context, 0);
        for (ChatMessage message : messages) {
            add(message);
        }
    }
}
