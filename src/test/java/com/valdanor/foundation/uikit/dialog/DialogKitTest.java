package com.valdanor.foundation.uikit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.pickerview.CostomPickerDialog;
import com.valdanor.foundation.basekit.pickerview.TimeEntity;
import com.valdanor.foundation.basekit.pickerview.type.PickerType;
import com.valdanor.foundation.uikit.utils.DialogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog kit as the screens use it: an alert through DialogUtil, and the opening-hours picker
 * (CostomPickerDialog with its wheels) as the station info screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogKitTest {

    private FragmentActivity startActivity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void alertShowsTextsAndRightButtonDismissesAndCallsBack() {
        FragmentActivity activity = startActivity();
        List<String> clicks = new ArrayList<>();
        DialogUtil.showAlertDialogDefault(activity, 0, "Title", "Message", "", "Got it",
                new CommonAlertDialog.ButtonListener() {
                    @Override
                    public void onRightClick(View view) {
                        clicks.add("right");
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        CommonAlertDialog dialog = (CommonAlertDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("CommonAlertDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        View root = dialog.getView();
        assertEquals("Title", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals("Message", ((TextView) root.findViewById(R.id.content)).getText().toString());
        // No left text: the left button and its divider are hidden.
        assertEquals(View.GONE, root.findViewById(R.id.left_button).getVisibility());
        TextView right = root.findViewById(R.id.right_button);
        assertEquals("Got it", right.getText().toString());

        SystemClock.sleep(600);
        right.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks.size());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void hoursPickerStartsAtGivenRangeAndReturnsTheWheelsChoice() {
        FragmentActivity activity = startActivity();
        List<TimeEntity> chosen = new ArrayList<>();
        CostomPickerDialog picker = new CostomPickerDialog.Builder().setPickerType(PickerType.ALL)
                .setCyclic(true).setOnDateSetListener(chosen::add).build();
        picker.setDefaultTime("09:30-18:00");
        picker.show(activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        View content = picker.getDialog().findViewById(R.id.btn_confirm).getRootView();
        com.valdanor.foundation.basekit.pickerview.wheel.WheelView endHour =
                content.findViewById(R.id.select_end_hour);
        // Hours wrap: one step back from 00 is 23.
        endHour.setCurrentItem(-1);
        content.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, chosen.size());
        assertEquals("09:30-23:00", chosen.get(0).getInterval());
    }
}
