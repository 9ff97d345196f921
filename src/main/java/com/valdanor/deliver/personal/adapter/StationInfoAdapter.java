/*
 * Shows service points with an optional tip row and a single selection. setStationResult fills
 * items with stationInfo objects and at most one String tip, picks the initial selectedPosition
 * and redraws. getItemViewType sends String entries to the tip layout as type 1 and all other
 * entries to the station layout as type 2. Tapping a station unchecks the old selection's holder,
 * found through the RecyclerView given to setRecyclerView, checks the tapped row and records its
 * position, which getSelectedStation reads back. multiMatch chooses code or name and decides
 * whether check icons show.
 */
package com.valdanor.deliver.personal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchResult;
import com.valdanor.deliver.R;
import com.valdanor.deliver.perfactInfo.PerfactInfoEntity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class StationInfoAdapter extends RecyclerView.Adapter {
    public static PatchInvoker hotfixHandle;
    /**
     * Mixed list: String entries are tip rows, and all other entries are cast to stationInfo.
     */
    List<Object> items;
    private RecyclerView recyclerView;
    /**
     * Stored by setStationResult and read on every bind to choose code or name and to decide
     * whether check icons show.
     */
    private boolean multiMatch;
    /**
     * Index into items, or -1 for no selection; every setStationResult resets it.
     */
    private int selectedPosition;

    public StationInfoAdapter() {
        if (!PatchProxy.proxy(this, hotfixHandle, false, 1717).handled) {
            this.multiMatch = false;
            this.selectedPosition = -1;
            this.items = new ArrayList<>();
        }
    }

    static class StationInfoViewHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker hotfixHandle;
        ImageView checkIcon;
        TextView labelText;
        TextView valueText;
        TextView regionText;
        TextView addressDetailText;
        View rootView;

        public StationInfoViewHolder(View view) {
            super(view);
            if (!PatchProxy.proxy(new Object[]{view}, this, hotfixHandle, false, 1707).handled) {
                this.rootView = view;
                this.checkIcon = (ImageView) view.findViewById(R.id.iv_check);
                this.labelText = (TextView) view.findViewById(R.id.tv_label);
                this.valueText = (TextView) view.findViewById(R.id.tv_value);
                this.regionText = (TextView) view.findViewById(R.id.tv_region);
                this.addressDetailText = (TextView) view.findViewById(R.id.tv_address);
            }
        }

        public void bindStation(PerfactInfoEntity.stationInfo stationinfo, boolean showCheckIcon, boolean showPostCode) {
            // Binding is skipped entirely for a null station.
            if (!PatchProxy.proxy(new Object[]{stationinfo, Byte.valueOf(showCheckIcon ? (byte) 1 : (byte) 0), Byte.valueOf(showPostCode ? (byte) 1 : (byte) 0)}, this, hotfixHandle, false, 1711).handled && stationinfo != null) {
                // 8 and 0 are View.GONE and View.VISIBLE, so the icon takes no space unless
                // showCheckIcon is true.
                SafeCollections.setVisibility(this.checkIcon, (!showCheckIcon) ? 8 : 0);
                // With showPostCode, the label and value show the post code; otherwise they show
                // the post name.
                SafeCollections.setText(this.labelText, showPostCode ? "服务点编码" : "服务点名称");
                SafeCollections.setText(this.valueText, showPostCode ? stationinfo.postCode : stationinfo.postName);
                // Province, city and district names are joined with no separator.
                SafeCollections.setText(this.regionText, stationinfo.provinceName + stationinfo.cityName + stationinfo.districtName);
                SafeCollections.setText(this.addressDetailText, stationinfo.addressDetail);
            }
        }

        public void setItemClickListener(View.OnClickListener onClickListener) {
            if (!PatchProxy.proxy(new Object[]{onClickListener}, this, hotfixHandle, false, 1715).handled) {
                this.rootView.setOnClickListener(onClickListener);
            }
        }

        public void setChecked(boolean checked) {
            if (!PatchProxy.proxy(new Object[]{Byte.valueOf(checked ? (byte) 1 : (byte) 0)}, this, hotfixHandle, false, 1721).handled) {
                // Only the image changes; bindStation sets visibility separately.
                this.checkIcon.setImageResource(checked ? R.drawable.select : R.drawable.un_select);
            }
        }
    }

    static class StationTipsViewHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker hotfixHandle;
        TextView tipText;

        public StationTipsViewHolder(View view) {
            super(view);
            if (!PatchProxy.proxy(new Object[]{view}, this, hotfixHandle, false, 1702).handled) {
                this.tipText = (TextView) view.findViewById(R.id.tv_tips);
            }
        }

        public void bindTip(String str) {
            if (!PatchProxy.proxy(new Object[]{str}, this, hotfixHandle, false, 1710).handled) {
                SafeCollections.setText(this.tipText, str);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{viewGroup, Integer.valueOf(i)}, this, hotfixHandle, false, 1719);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        } else if (i == 1) {
            // Type 1 comes from getItemViewType for String items; every other type gets the
            // station layout.
            return new StationTipsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.station_tips_holder, viewGroup, false));
        } else {
            return new StationInfoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.station_info_holder, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        if (!PatchProxy.proxy(new Object[]{viewHolder, Integer.valueOf(i)}, this, hotfixHandle, false, 1722).handled) {
            // Check icons show only in multiMatch mode with more than one item, and the tip
            // counts. Two cabinets plus the tip make 3 items, so icons show; a single cabinet
            // makes 1, so they are hidden. The checked state is recomputed from selectedPosition
            // on every bind.
            if (viewHolder instanceof StationInfoViewHolder) {
                ((StationInfoViewHolder) viewHolder).bindStation((PerfactInfoEntity.stationInfo) SafeCollections.get(this.items, i), this.multiMatch && SafeCollections.size(this.items) > 1, this.multiMatch);
                ((StationInfoViewHolder) viewHolder).setChecked(i == this.selectedPosition);
                ((StationInfoViewHolder) viewHolder).setItemClickListener(new View.OnClickListener() {
                    public PatchInvoker hotfixHandle;

                    @Override
                    public void onClick(View view) {
                        if (!PatchProxy.proxy(new Object[]{view}, this, hotfixHandle, false, 1704).handled) {
                            // If the old row is off screen, findViewHolderForAdapterPosition
                            // returns null and only selectedPosition changes; that row's next bind
                            // clears its check.
                            if (StationInfoAdapter.this.selectedPosition != -1) {
                                StationInfoViewHolder stationInfoViewHolder = (StationInfoViewHolder) StationInfoAdapter.this.recyclerView.findViewHolderForAdapterPosition(StationInfoAdapter.this.selectedPosition);
                                if (stationInfoViewHolder != null) {
                                    stationInfoViewHolder.setChecked(false);
                                }
                            }
                            // i is the position captured when this row was last bound.
                            StationInfoAdapter.this.selectedPosition = i;
                            ((StationInfoViewHolder) viewHolder).setChecked(true);
                        }
                    }
                });
            } else if (viewHolder instanceof StationTipsViewHolder) {
                ((StationTipsViewHolder) viewHolder).bindTip((String) SafeCollections.get(this.items, i));
            }
        }
    }

    @Override
    public int getItemViewType(int i) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{Integer.valueOf(i)}, this, hotfixHandle, false, 1726);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        } else if (SafeCollections.get(this.items, i) instanceof String) {
            // Any non-String entry, including null, is treated as a station row.
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = PatchProxy.proxy(this, hotfixHandle, false, 1732);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        return SafeCollections.size(this.items);
    }

    /**
     * Replaces all items and resets the selection. With multiMatch, more than one cabinet puts the
     * tip first and selects nothing; exactly one cabinet preselects index 0 with no tip; none
     * leaves the list empty. Without multiMatch, the stations come first, then a trailing tip, and
     * index 0 is selected when there is at least one station.
     */
    public void setStationResult(PerfactInfoEntity.Result result, boolean multiMatch) {
        if (!PatchProxy.proxy(new Object[]{result, Byte.valueOf(multiMatch ? (byte) 1 : (byte) 0)}, this, hotfixHandle, false, 1742).handled) {
            this.items.clear();
            this.multiMatch = multiMatch;
            this.selectedPosition = -1;
            if (multiMatch) {
                if (SafeCollections.size(result.cabinets) > 1) {
                    // The tip goes first, so cabinets start at index 1 and nothing is preselected.
                    this.items.add("系统检测到驿站名称对应多个驿站编码，请选择");
                    this.selectedPosition = -1;
                } else if (SafeCollections.size(result.cabinets) == 1) {
                    // A single match is preselected at index 0 and no tip is added.
                    this.selectedPosition = 0;
                }
                this.items.addAll(result.cabinets);
            } else {
                this.items.addAll(result.cabinets);
                // The tip follows the stations, so index 0 is the first station when any exist;
                // with none, the list holds only the tip and the selection is -1.
                this.items.add("请核对以上信息，若信息有误，请联系快递公司处理");
                this.selectedPosition = SafeCollections.size(result.cabinets) > 0 ? 0 : -1;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Must be set before a tap that has to uncheck an earlier selection, because the click
     * listener finds holders through this field.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public PerfactInfoEntity.stationInfo getSelectedStation() {
        PatchResult patchResult = PatchProxy.proxy(this, hotfixHandle, false, 1748);
        if (patchResult.handled) {
            return (PerfactInfoEntity.stationInfo) patchResult.result;
        }
        int position = this.selectedPosition;
        // -1 means nothing was preselected or tapped.
        if (position == -1) {
            return null;
        }
        // Both setStationResult and clicks point selectedPosition only at station rows, so this
        // cast reads a stationInfo.
        return (PerfactInfoEntity.stationInfo) SafeCollections.get(this.items, position);
    }
}
