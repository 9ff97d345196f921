/*
 * Shows the registered test methods as a list, through MethodListAdapter, in one tab of the
 * console pager.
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
 * Almighty方法测试界面
 */
public class MethodFragment extends Fragment {

    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.method_fragment_layout, container, false);
        listView = (ListView) view.findViewById(R.id.method_list);
        // Reads the registry items and the SDK instance anew on every onCreateView, so the list
        // matches their state whenever the view is rebuilt.
        listView.setAdapter(new MethodListAdapter(getContext(), TestItemRegistry.getMethodItems(), AlmightyManager.getAlmighty()));
        return view;
    }
}
