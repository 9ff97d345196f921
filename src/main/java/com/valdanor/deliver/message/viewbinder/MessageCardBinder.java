package com.valdanor.deliver.message.viewbinder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.message.entity.BaseMsgEntity;
import com.valdanor.deliver.message.listener.ItemClickListener;
import com.valdanor.deliver.message.listener.ItemLongClickListener;
import com.valdanor.deliver.message.viewmodel.MessageViewModel;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import a.a.a.c;

/**
 * Binds one message card (title, content, send time, unread dot). A tap goes to the click
 * listener, a long press to the long-click listener with the card's adapter position.
 */
public class MessageCardBinder extends c<BaseMsgEntity, MessageCardBinder.MessageCardViewHolder> {

    private final MessageViewModel viewModel;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    public MessageCardBinder(MessageViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    protected MessageCardViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return new MessageCardViewHolder(inflater.inflate(R.layout.message_card_item, parent, false));
    }

    @Override
    protected void a(final MessageCardViewHolder holder, final BaseMsgEntity item) {
        SafeCollections.setText(holder.titleText, item.title);
        SafeCollections.setText(holder.contentText, item.content);
        SafeCollections.setText(holder.timeText, item.sendTime > 0
                ? new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(item.sendTime)) : "");
        holder.unreadDot.setVisibility(item.read ? View.GONE : View.VISIBLE);
        holder.itemView.setBackgroundResource(R.drawable.task_card_bg);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.OnItemClick(item);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener == null) {
                    return false;
                }
                longClickListener.onItemLongClick(item, v, holder.getAdapterPosition());
                return true;
            }
        });
    }

    static class MessageCardViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView contentText;
        final TextView timeText;
        final View unreadDot;

        MessageCardViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.message_card_title);
            contentText = itemView.findViewById(R.id.message_card_content);
            timeText = itemView.findViewById(R.id.message_card_time);
            unreadDot = itemView.findViewById(R.id.message_card_unread);
        }
    }
}
