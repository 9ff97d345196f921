/*
 * Binds ScheduleOrderDTO items into schedule-card rows. The binder builds each
 * ScheduleCardViewHolder with the shared OrderDispatchViewModel. On bind it passes the holder the
 * order and itself, so the report and appoint buttons reach OnCardClickListener with type 2 or 1.
 * Each holder keeps the last bound order, and the dial button, the second phone button and the
 * countdown observer all read that field, so they act on whichever order was bound most recently.
 * The countdown is drawn at bind time and drawn again whenever orderCountLive changes while the
 * row is attached.
 */
package com.valdanor.deliver.schedule.card;

import a.a.a.c;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.deliver.schedule.model.ScheduleOrderDTO;
import com.valdanor.deliver.schedule.model.ShedulePhoneResponse;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PhoneUtil;
import com.valdanor.foundation.uikit.utils.ViewObservers;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.HashMap;

public class ScheduleCardBinder extends c<ScheduleOrderDTO, ScheduleCardBinder.ScheduleCardViewHolder> {

    /**
     * Handed to every holder this binder creates; each holder subscribes to its orderCountLive.
     */
    private OrderDispatchViewModel viewModel;

    /**
     * Package-visible so the holder's static click handlers can reach it through the binder passed
     * to bind.
     */
    OnCardClickListener listener;


    /**
     * Delegates to createHolder, which inflates the card layout and gives the new holder this
     * binder's view model.
     */
    @Override
    public ScheduleCardViewHolder b(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return createHolder(layoutInflater, viewGroup);
    }

    /**
     * Delegates to bindHolder, which stores the order in the holder and redraws every field from
     * it.
     */
    @Override
    public void a(ScheduleCardViewHolder viewHolder, ScheduleOrderDTO order) {
        bindHolder(viewHolder, order);
    }

    public ScheduleCardBinder(OrderDispatchViewModel viewModel, OnCardClickListener listener) {
        this.viewModel = viewModel;
        this.listener = listener;
    }

    public ScheduleCardViewHolder createHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return ScheduleCardViewHolder.create(inflater, parent, viewModel);
    }

    public void bindHolder(@NonNull ScheduleCardViewHolder holder, @NonNull ScheduleOrderDTO order) {
        holder.bind(order, this);
    }

    public interface OnCardClickListener {
        // 根据type分发事件 1：指派 2：上报
        void click(int type, ScheduleOrderDTO order);
    }

    /**
     * Views are looked up once in the constructor and reused for every order the holder is bound
     * to, so bind sets each visibility it touches in both directions to clear the previous order's
     * state.
     */
    static class ScheduleCardViewHolder extends RecyclerView.ViewHolder {
        private TextView reportView;
        private TextView appointView;
        private TextView appointTimeView;
        private TextView countdownView;
        private TextView postmanName;
        private TextView addressView;
        private TextView mailOrderSnView;
        private TextView scheduleTypeView;
        private TextView retentionView;
        private TextView senderNameView;
        private ImageView statusIcon;
        private View cardView;
        private OrderDispatchViewModel viewModel;

        /**
         * Null until the first bind and replaced on each rebind; the listeners set in the
         * constructor read it at click or change time, so they see the current order.
         */
        private ScheduleOrderDTO order;

        /**
         * Passes false for attachToRoot because RecyclerView attaches the row itself.
         */
        public static ScheduleCardViewHolder create(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, OrderDispatchViewModel viewModel) {
            View view = inflater.inflate(R.layout.view_holder_schedule_card, parent, false);
            return new ScheduleCardViewHolder(view, viewModel);
        }

        private ScheduleCardViewHolder(View itemView, OrderDispatchViewModel viewModel) {
            super(itemView);

            postmanName = itemView.findViewById(R.id.tv_postman_name);
            scheduleTypeView = itemView.findViewById(R.id.tv_schedule_type);
            cardView = itemView.findViewById(R.id.card_view);

            addressView = itemView.findViewById(R.id.content_text_sender_address);
            appointTimeView = itemView.findViewById(R.id.content_text_appoint_time);
            appointView = itemView.findViewById(R.id.sub_btn_appoint_order);
            reportView = itemView.findViewById(R.id.sub_btn_report_order);
            senderNameView = itemView.findViewById(R.id.content_text_sender_name);
            retentionView = itemView.findViewById(R.id.tv_retention);

            statusIcon = itemView.findViewById(R.id.iv_icon_alert);
            countdownView = itemView.findViewById(R.id.tv_countdown);

            mailOrderSnView = this.itemView.findViewById(R.id.content_text_mailorder_sn);

            // Registered once per holder rather than per bind; the handler reads the order field
            // when the click happens.
            itemView.findViewById(R.id.iv_dial_right).setOnClickListener(v -> queryPhone(itemView, v));

            this.viewModel = viewModel;

            itemView.findViewById(R.id.iv_copy).setOnClickListener(v -> copyMobile(itemView, v));

            // Each holder observes orderCountLive while its view is attached to a window. The
            // emitted count is ignored; each change only redraws the countdown for the current
            // order. A holder that has not been bound yet is skipped.
            final Observer<Integer> countObserver = new Observer<Integer>() {

                @Override
                public void onChanged(Integer count) {
                    onCountdownChanged(count);
                }

                public void onCountdownChanged(Integer count) {
                    if (order != null) {
                        updateCountdown(order.over_time_timestamp, order.countdown_timestamp);
                    }
                }
            };
            ViewObservers.observeWhileAttached(itemView, viewModel.orderCountLive, countObserver);
        }

        /**
         * Asks the server for a number for the bound order and dials it. The request is sent only
         * when Debounce.isWithinInterval(1000L) returns false; otherwise the click is just logged.
         * The body carries the order's mail_order_sn and a mobile_source of "1".
         */
        private void queryPhone(View itemView, View v) {
            if (!Debounce.isWithinInterval(1000L)) {
                HashMap<String, String> body = new HashMap<>(1);

                SafeCollections.put(body, "mail_order_sn", order.mail_order_sn);
                SafeCollections.put(body, "mobile_source", "1");


                HttpUtils.postWithBody("/api/logistics_roubaix/schedule/order/mobile/query", null, body, new ParsedCallback<ShedulePhoneResponse>() {

                    @Override
                    public void onResult(int code, ShedulePhoneResponse responseBody) {
                        // On success the dialed value is virtual_number combined with
                        // extension_number by +. On failure the server's errorMsg is toasted on
                        // the Activity taken from the address view's context, which the cast
                        // requires to be an Activity.
                        if (responseBody.success) {
                            PhoneUtil.dialPhone(itemView.getContext(), responseBody.data.virtual_number + responseBody.data.extension_number);
                        } else {
                            ToastUtil.showActivityToast(((Activity) addressView.getContext()), responseBody.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int code, String responseBody) {

                    }
                });

            } else {
                PLog.e("TakeCardViewBinder", "click fast");
            }
        }

        /**
         * Dials the bound order's postman_mobile through PhoneUtil.
         */
        private void copyMobile(View itemView, View v) {
            PhoneUtil.dialPhone(itemView.getContext(), order.postman_mobile);
        }

        public void bind(ScheduleOrderDTO order, ScheduleCardBinder binder) {
            this.order = order;
            if (order.allow_report) {
                reportView.setVisibility(View.VISIBLE);
            } else {
                reportView.setVisibility(View.GONE);
            }
            if (order.is_retention) {
                retentionView.setVisibility(View.VISIBLE);
            } else {
                retentionView.setVisibility(View.GONE);
            }
            if (order.allow_appoint) {
                appointView.setVisibility(View.VISIBLE);
            } else {
                appointView.setVisibility(View.GONE);
            }

            // Types 1 and 2 each set their own label, text colour and stroke background; any other
            // value hides the tag.
            if (order.schedule_type == 1) {
                SafeCollections.setText(scheduleTypeView, "兜底单");
                scheduleTypeView.setVisibility(View.VISIBLE);
                scheduleTypeView.setTextColor(SafeFormatUtils.safeParseColor("#FD7D02"));
                scheduleTypeView.setBackgroundResource(R.drawable.bg_stroke_yellow);
            } else if (order.schedule_type == 2) {
                scheduleTypeView.setTextColor(SafeFormatUtils.safeParseColor("#ffcdc9ca"));
                SafeCollections.setText(scheduleTypeView, "上报单");
                scheduleTypeView.setVisibility(View.VISIBLE);
                scheduleTypeView.setBackgroundResource(R.drawable.bg_stroke_grey);
            } else {
                scheduleTypeView.setVisibility(View.GONE);
            }

            SafeCollections.setText(mailOrderSnView, "寄件单号：" + order.mail_order_sn);
            SafeCollections.setText(addressView, order.sender_address);
            SafeCollections.setText(appointTimeView, order.appoint_time);
            SafeCollections.setText(senderNameView, order.sender_name);

            // Drawn here as well so a freshly bound row does not wait for the next orderCountLive
            // change.
            updateCountdown(order.over_time_timestamp, order.countdown_timestamp);

            SafeCollections.setText(postmanName, order.postman_name);
            // Replaced on every bind and capturing this order and binder, so a click reports the
            // order shown at that moment.
            reportView.setOnClickListener((v) -> onReportClick(binder, order, v));
            appointView.setOnClickListener((v) -> onAppointClick(binder, order, v));
        }

        private static void onReportClick(ScheduleCardBinder binder, ScheduleOrderDTO order, View v) {
            binder.listener.click(2, order);
        }

        private static void onAppointClick(ScheduleCardBinder binder, ScheduleOrderDTO order, View v) {
            binder.listener.click(1, order);
        }

        /**
         * Picks one of three displays from the seconds left until overTimeTimestamp: hidden when
         * more remain than countdownTimestamp, a time-left text when within it, and an overdue
         * text with the alert icon once due. Example: 3725 left with a threshold of 7200 gives
         * 3725 % 60 = 5, (3725 / 60) % 60 = 2 and 3725 / 3600 = 1, shown as 01:02:05.
         */
        private void updateCountdown(long overTimeTimestamp, long countdownTimestamp) {
            long currentTimestamp = TimeStamp.getRealLocalTimeV2() / 1000;

            // Equal timestamps fall to the overdue branch and show 已超时00:00:00.
            if (overTimeTimestamp > currentTimestamp) {
                long countdown = overTimeTimestamp - currentTimestamp;
                if (countdown > countdownTimestamp) {
                    countdownView.setVisibility(View.GONE);
                    SafeCollections.setVisibility(statusIcon, View.GONE);
                } else {
                    long second = countdown % 60;
                    long minute = (countdown / 60) % 60;
                    // Hours do not wrap at 24, so 108000 seconds left shows 30:00:00; %02d pads to
                    // two digits but never truncates.
                    long hour = countdown / 3600;

                    SafeCollections.setText(countdownView, SafeFormatUtils.safeFormat("%02d:%02d:%02d后超时", hour, minute, second));
                    SafeCollections.setVisibility(statusIcon, View.GONE);
                    countdownView.setVisibility(View.VISIBLE);
                }
            } else {
                // With the cap, hours never exceed 168, so an order ten days overdue shows
                // 168:00:00.
                long countdown = currentTimestamp - overTimeTimestamp;
                // the shown overdue time is capped at seven days
                if (countdown > 604800) {
                    countdown = 604800;
                }
                long second = countdown % 60;
                long minute = (countdown / 60) % 60;
                long hour = countdown / 3600;
                SafeCollections.setVisibility(statusIcon, View.VISIBLE);
                countdownView.setVisibility(View.VISIBLE);
                SafeCollections.setText(countdownView, SafeFormatUtils.safeFormat("已超时%02d:%02d:%02d", hour, minute, second));
            }
        }
    }
}
