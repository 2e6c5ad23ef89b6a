/*
 * Turns chat messages into list rows, each drawn as a speech bubble. Messages are kept in this
 * class's own list as well as the base adapter's, and only that own list drives the count and item
 * lookup. Every row is inflated fresh, and its layout and colours are picked from the message's
 * side flag.
 */
package com.valnorix.androsiri;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obmevex.androsiri.R;

import java.util.ArrayList;
import java.util.List;

class ChatArrayAdapter extends ArrayAdapter<ChatMessageOld> {

    private LeBubbleTextView chatText;
    /**
     * Filled only through add, which also forwards to the base adapter; getCount and getItem read
     * this list.
     */
    private List<ChatMessageOld> chatMessageOldList = new ArrayList<ChatMessageOld>();
    private Context                 context;

    @Override
    public void add(ChatMessageOld object) {
        chatMessageOldList.add(object);
        super.add(object);
    }

    public ChatArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public int getCount() {
        return this.chatMessageOldList.size();
    }

    public ChatMessageOld getItem(int index) {
        return this.chatMessageOldList.get(index);
    }

    /**
     * convertView is never reused, so each call inflates a new row. A message with left set gets
     * the right layout, the black and green colours and a text style; otherwise it gets the left
     * layout with the light bubble colours. chatText only keeps the last view bound.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessageOld chatMessageOldObj = getItem(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        if (chatMessageOldObj.left) {
            row = inflater.inflate(R.layout.right, parent, false);
            chatText =  row.findViewById(R.id.msgr);
            chatText.initChildView(180, R.color.background_color_black, R.color.background_color_green, 25, chatMessageOldObj.message);
            chatText.setCurThemeStyle(R.color.bubbleView_dark_text_color);
        } else {
            row = inflater.inflate(R.layout.left, parent, false);
            chatText = row.findViewById(R.id.msgr);
            chatText.initChildView(180, R.color.bubbleView_dark_text_color, R.color.bubbleView_light_background, 25, chatMessageOldObj.message);
        }
        return row;
    }
}
