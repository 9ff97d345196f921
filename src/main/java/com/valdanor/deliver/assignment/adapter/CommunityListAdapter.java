/*
 * Shows a list of communities with a single-choice check icon and can colour a search keyword
 * inside each name. setCommunities swaps in a new list and keyword, resets the last checked icon
 * and redraws. Each holder's bind sets the name, matches the icon to the community's selected
 * flag, and wires a click to select. The selected flag lives on the community objects themselves,
 * while the adapter fields selectedIconView and selectedCommunity track the one checked row across
 * all holders. getSelectedName reads the flags back.
 */
package com.valdanor.deliver.assignment.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.CommunityResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommunityListAdapter extends RecyclerView.Adapter{
    private List<CommunityResponse.Community> communities;
    /**
     * Icon of the holder currently showing the checked row. Holders are recycled, so bind drops
     * this reference when that holder is rebound to an unselected community.
     */
    private ImageView selectedIconView;
    /**
     * Last community passed to select. Its flag is cleared when a community with a different name
     * is selected.
     */
    private CommunityResponse.Community selectedCommunity;
    /**
     * An empty keyword turns highlighting off in bind.
     */
    private String keyword;

    public CommunityListAdapter() {
        communities = new ArrayList<>();
        keyword = "";
    }

    public void setCommunities(List<CommunityResponse.Community> list) {
        setCommunities(list, "");
    }

    public void setCommunities(List<CommunityResponse.Community> list, String key) {
        // The list is stored, not copied, so select writes the selected flags straight into the
        // caller's objects.
        this.communities = list;
        keyword = key;
        // Only the icon is reset. selectedCommunity and the flags stay, so a new list holding an
        // object already flagged selected is checked again when that row binds.
        if (selectedIconView != null) {
            selectedIconView.setImageResource(R.drawable.ic_wait_choice);
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_community_item, parent, false);
        return new CommunityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof CommunityViewHolder) {
            // Positions beyond the list size are left unbound.
            if(SafeCollections.size(communities) > position) {
                ((CommunityViewHolder) holder).bind(
                        SafeCollections.get(communities, position));
            }
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(communities);
    }

    class CommunityViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView checkIcon;
        public CommunityViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_community_name);
            checkIcon = itemView.findViewById(R.id.iv_check_icon);
        }

        public void bind(final CommunityResponse.Community community) {
            if (community == null) {
                PLog.e("CommunityListAdapter", "community is null");
                return;
            }
            if (TextUtils.isEmpty(keyword)) {
                SafeCollections.setText(nameView, community.communityName);
            } else {
                // Highlight the search keyword inside the name
                try {
                    if(!TextUtils.isEmpty(community.communityName)) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(community.communityName);
                        // Only the first match is coloured. For name "Sunny Garden" and keyword
                        // "Garden", start is 6 and the span covers 6 to 12. With no match start is
                        // -1 and the name is shown uncoloured.
                        int start = community.communityName.indexOf(keyword);
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#E53B43"));
                        if (start >= 0) {
                            ssb.setSpan(span, start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        nameView.setText(ssb);
                    }
                } catch (Exception e) {
                    PLog.e("CommunityListAdapter", Log.getStackTraceString(e));
                }
            }
            // Rebinding from the flag keeps recycled views in step with the data rather than with
            // what the view showed before.
            if (community.selected) {
                select(community);
            } else {
                checkIcon.setImageResource(R.drawable.ic_wait_choice);
                // If this recycled holder was the tracked selection, forget it so a later select
                // does not reset an icon that now shows another row.
                if (selectedIconView == checkIcon) {
                    selectedIconView = null;
                }
            }

            // The listener is replaced on every bind so the click always acts on the community
            // currently shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(community);
                }
            });
        }


        private void select(CommunityResponse.Community community) {
            // Uncheck the old icon unless this holder is the one already checked.
            if (selectedIconView != null && selectedIconView != checkIcon) {
                selectedIconView.setImageResource(R.drawable.ic_wait_choice);
            }

            // Names are compared, not objects, so a different object with the same name keeps its
            // flag.
            if (selectedCommunity != null && !TextUtils.equals(selectedCommunity.communityName, community.communityName)) {
                selectedCommunity.selected = false;
            }

            community.selected = true;
            checkIcon.setImageResource(R.drawable.ic_has_choice);
            selectedIconView = checkIcon;
            selectedCommunity = community;

        }
    }

    public String getSelectedName() {
        // Scans in list order and returns the first flagged name, or an empty string when none is
        // selected.
        Iterator iterator = SafeCollections.iterator(communities);
        while (iterator.hasNext()) {
            CommunityResponse.Community community = (CommunityResponse.Community) iterator.next();
            if (community.selected) {
                return community.communityName;
            }
        }

        return "";
    }
}
