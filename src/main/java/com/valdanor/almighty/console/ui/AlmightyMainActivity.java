/*
 * Hosts the test console. onCreate takes the shared SDK instance from AlmightyManager and reads
 * the launch intent. It then either shows one registered test fragment chosen by index, or a
 * two-tab pager listing test methods and test fragments. The SDK reference sits in a static field
 * that onDestroy clears only when launchType is 0.
 */
package com.valdanor.almighty.console.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.valdanor.almighty.AlmightyManager;
import com.valdanor.almighty.console.model.FragmentItem;
import com.valdanor.almighty.sdk.AlmightySdk;
import com.valdanor.almighty.sdk.R;
import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class AlmightyMainActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity instance until onDestroy clears it.
     */
    private static AlmightySdk almightyInstance;
    private int launchType;
    ViewPager viewPager;
    TabLayout tabLayout;

    private List<String> titles;
    private List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        almightyInstance = AlmightyManager.getAlmighty();
        Intent intent = getIntent();
        // Without an intent or an SDK instance nothing can be shown. Finishing here leaves
        // launchType at 0, so onDestroy also clears the static reference.
        if (intent == null || almightyInstance == null) {

            finish();
            return;
        }
        // type 1 opens a single test fragment, otherwise the method/fragment lists are shown
        launchType = intent.getIntExtra("type", 0);
        if (launchType == 1) {
            setContentView(R.layout.activity_almighty_main);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // Index into the fragment list from TestItemRegistry; it defaults to 0 when the extra
            // is missing.
            int fragmentNumber = intent.getIntExtra("num", 0);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            try {
                // Builds the fragment reflectively from its registered class, which therefore
                // needs an accessible no-argument constructor.
                Fragment fragment = (Fragment) ((FragmentItem) TestItemRegistry.getFragmentItems().get(fragmentNumber))
                        .getFragmentClass().newInstance();
                if (fragment instanceof AlmightyTestBaseFragment) {
                    ((AlmightyTestBaseFragment) fragment).setAlmighty(almightyInstance);
                }
                transaction.replace(R.id.replace_content, fragment);
            } catch (Exception e) {
                Logger.e("Almighty.AlmightyMainActivity", "onCreate: ", e);
            }
            transaction.commit();
        } else {
            setContentView(R.layout.activity_almighty_main_select);
            // Runs before the pager is attached, so it runs before the list fragments read
            // TestItemRegistry in their onCreateView.
            ConsoleInitializer.init();

            viewPager = (ViewPager) findViewById(R.id.viewPager);
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);

            // These two lists are parallel: entry 0 is the methods tab and entry 1 the fragments
            // tab, and the adapter receives both lists in that order.
            fragments = new ArrayList<Fragment>();
            titles = new ArrayList<String>();

            MethodFragment methodFragment = new MethodFragment();
            fragments.add(methodFragment);
            titles.add(getString(R.string.almighty_console_methods));

            FragmentFragment fragmentFragment = new FragmentFragment();
            fragments.add(fragmentFragment);
            titles.add(getString(R.string.almighty_console_fragments));

            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, titles));
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (launchType == 0) {
            almightyInstance = null;
        }
    }
}
