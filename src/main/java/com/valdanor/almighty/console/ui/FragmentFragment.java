/*
 * Shows the registered test fragments as a list in one tab of the console pager.
 */
package com.valdanor.almighty.console.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valdanor.almighty.AlmightyManager;
import com.valdanor.almighty.sdk.R;

/**
 * <p>
 * 内置测试Fragment列表界面
 */
public class FragmentFragment extends Fragment {

    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment_layout, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_list);
        // Reads the registry items and the SDK instance on every onCreateView, so a rebuilt view
        // reflects their state at that moment. A null SDK instance is passed on to the adapter
        // unchanged.
        listView.setAdapter(new FragmentListAdapter(getContext(), TestItemRegistry.getFragmentItems(), AlmightyManager.getAlmighty()));
        return view;
    }
}
