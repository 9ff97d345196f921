/*
 * Shows a dialog for editing a delivery task's remarks: two tag lists (order and user) plus two
 * free-text fields, each with a live character count and a length limit read from an A/B test
 * value. The caller must pass the task, the available tags and a callback through setTaskData
 * before the view is created, because createView builds the tag adapters and prefills the inputs
 * from those fields. Submitting posts the typed text and the selected tags as a JSON object. Only
 * on a successful response are the values written back into the caller's task object, the callback
 * fired and the dialog dismissed. Every method first hands the call to PatchProxy and returns
 * early when it reports the call consumed.
 */
package com.valdanor.deliver.assignment.dialog;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.RemarkTagAdapter;
import com.valdanor.deliver.assignment.entity.RemarkTagsResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.ui.LineFeedLayoutManager;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.StringFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 包裹备注dialog
 *
 */

public class RemarkDialog extends DeliverBaseDialog {

    /**
     * Passed by this class's own methods to PatchProxy, each call paired with its own fixed
     * number; the anonymous listeners below pass their own instance field of the same name
     * instead.
     */
    public static PatchInvoker redirectPatch;
    /**
     * Set only by setTaskData; submitRemark notifies it after a successful save and skips it when
     * null.
     */
    private RemarkCallback remarkCallback;
    /**
     * Task being edited; submitRemark writes the saved values back into this same object, so the
     * caller's reference sees the new remarks.
     */
    private TaskListResponse.TaskInfo taskInfo;
    /**
     * Available tags for both lists; if null, setupRecyclers builds no adapters and submitRemark
     * resends the task's current tag lists.
     */
    private RemarkTagsResponse.RemarkTagData remarkLists;

    /**
     * Null until setupRecyclers succeeds; submitRemark treats null here as a signal to fall back
     * to taskInfo.orderRemarks.
     */
    private RemarkTagAdapter orderRemarkAdapter;
    private RemarkTagAdapter userRemarkAdapter;
    private RecyclerView orderRemarkList;
    private RecyclerView userRemarkList;

    private TextView submitView;
    private EditText orderRemarkInput;
    private EditText userRemarkInput;
    private TextView orderCountText;
    private TextView orderLimitText;
    private TextView userCountText;
    private TextView userLimitText;
    /**
     * Maximum characters for the order text field, enforced by the length filter in setupInputs
     * and shown by updateCounters.
     */
    private int orderRemarkLimit;
    private int userRemarkLimit;

    /**
     * Reads both limits from A/B test keys, defaulting to "50" and "20" when the key has no value,
     * and passing 50 and 20 to the parser as its fallback too.
     */
    public RemarkDialog() {
        if (PatchProxy.proxyNoArgs(this, redirectPatch, false, 228).isConsumed) {
            return;
        }
        orderRemarkLimit = NumberParser.parseInt(AbTestManager.getValue("deliver_order_remark_cnt_15400", "50"), 50);
        userRemarkLimit = NumberParser.parseInt(AbTestManager.getValue("deliver_user_remark_cnt_15400", "20"), 20);
    }

    /**
     * Must run before createView: setupRecyclers and setupInputs read these fields and, when the
     * task is null, log and skip their work, leaving the lists empty and the inputs without
     * filters or counters.
     */
    public void setTaskData(TaskListResponse.TaskInfo taskInfo, RemarkTagsResponse.RemarkTagData remarkLists, RemarkCallback remarkCallback) {
        this.remarkCallback = remarkCallback;
        this.remarkLists = remarkLists;
        this.taskInfo = taskInfo;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // If PatchProxy consumes the call, its result is returned as the dialog view and nothing
        // below runs.
        PatchResult patchResult = PatchProxy.proxy(new Object[]{inflater, container}, this, redirectPatch, false, 236);
        if (patchResult.isConsumed) {
            return (View) patchResult.result;
        }
        View dialogView = inflater.inflate(R.layout.dialog_remark, container, false);

        // The close icon and the title both dismiss without saving; dismissAllowingStateLoss lets
        // this happen even after the host has saved its state.
        dialogView.findViewById(R.id.close_imgview).setOnClickListener(new View.OnClickListener() {
            public PatchInvoker redirectPatch;
            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, redirectPatch, false, 222).isConsumed) {
                    return;
                }
                dismissAllowingStateLoss();
            }
        });
        dialogView.findViewById(R.id.title_text_view).setOnClickListener(new View.OnClickListener() {
            public PatchInvoker redirectPatch;
            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, redirectPatch, false, 221).isConsumed) {
                    return;
                }
                dismissAllowingStateLoss();
            }
        });

        // The lists must be found before setupRecyclers, which sets their layout managers,
        // decorations and adapters.
        orderRemarkList = dialogView.findViewById(R.id.order_remark_list);
        userRemarkList = dialogView.findViewById(R.id.user_remark_list);
        setupRecyclers();

        // All six views must be assigned before setupInputs, whose updateCounters call reads them.
        orderRemarkInput = dialogView.findViewById(R.id.order_remark_input);
        userRemarkInput = dialogView.findViewById(R.id.user_remark_input);
        orderCountText = dialogView.findViewById(R.id.order_remark_count);
        orderLimitText = dialogView.findViewById(R.id.order_remark_limit);
        userCountText = dialogView.findViewById(R.id.user_remark_count);
        userLimitText = dialogView.findViewById(R.id.user_remark_limit);

        setupInputs();

        submitView = dialogView.findViewById(R.id.submit_text_view);
        // Tapping submit does not dismiss by itself; the dialog only closes after a successful
        // response.
        submitView.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker redirectPatch;
            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, redirectPatch, false, 230).isConsumed) {
                    return;
                }
                submitRemark();
            }
        });

        return dialogView;
    }

    /**
     * Sends the current text and tag selections to the server. Values are captured in final locals
     * so the callback stores exactly what was sent, even if the user keeps editing while the
     * request is in flight.
     */
    private void submitRemark() {
        if (PatchProxy.proxyNoArgs(this, redirectPatch, false, 238).isConsumed) {
            return;
        }
        // Without an activity there is no context for the result toasts, so nothing is sent.
        if (getActivity() == null) {
            return;
        }
        if (taskInfo == null) {
            PLog.e("RemarkDialog", "taskInfo is null");
            return;
        }

        // A null Editable is sent as an empty string rather than null.
        final String remark = orderRemarkInput.getText() == null ? "" : orderRemarkInput.getText().toString();
        final String userRemark = userRemarkInput.getText() == null ? "" : userRemarkInput.getText().toString();
        // When setupRecyclers skipped building adapters, the task's existing tags are resent
        // unchanged.
        final List<String> orderRemarks = orderRemarkAdapter == null ? taskInfo.orderRemarks : orderRemarkAdapter.getSelectedTags();
        final List<String> userRemarks = userRemarkAdapter == null ? taskInfo.userRemarks : userRemarkAdapter.getSelectedTags();

        // Both text fields and both tag lists are always included, even when empty.
        Map<String, Object> params = new HashMap<>();
        SafeCollections.put(params,"task_id", taskInfo.taskId);
        SafeCollections.put(params,"remark", remark);
        SafeCollections.put(params,"order_remarks", orderRemarks);
        SafeCollections.put(params,"user_remark", userRemark);
        SafeCollections.put(params,"user_remarks", userRemarks);

        HttpUtils.postJsonObject("/api/logistics_roubaix/task/remark", "", params,
                new ParsedCallback<BaseHttpEntity>() {
                    public PatchInvoker redirectPatch;
                    @Override
                    public void onResult(int errno, BaseHttpEntity result) {
                        if (PatchProxy.proxy(new Object[]{
                                Integer.valueOf(errno),
                                result
                        }, this, redirectPatch, false, 225).isConsumed) {
                            return;
                        }
                        // A null parsed result is ignored with no toast, leaving the dialog open.
                        if (result == null) {
                            return;
                        }
                        // Success writes the sent values into the shared task before calling
                        // onSaved, so the callback already sees the new remarks; then a success
                        // toast is shown and the dialog closes.
                        if (result.success) {
                            taskInfo.remark = remark;
                            taskInfo.orderRemarks = orderRemarks;
                            taskInfo.userRemark = userRemark;
                            taskInfo.userRemarks = userRemarks;
                            if (remarkCallback != null) {
                                remarkCallback.onSaved();
                            }
                            ToastUtil.showTextInContext(getActivity(), "添加成功");
                            dismissAllowingStateLoss();
                        } else {
                            // On failure the server's error message is shown and the dialog stays
                            // open so the user can try again.
                            ToastUtil.showTextInContext(getActivity(), result.errorMsg);
                        }
                    }

                    // Shows the raw response text as a toast; this path has no success check and
                    // does not dismiss.
                    @Override
                    public void onRawResult(int errno, String rawData) {
                        if (PatchProxy.proxy(new Object[]{
                                Integer.valueOf(errno),
                                rawData
                        }, this, redirectPatch, false, 231).isConsumed) {
                            return;
                        }
                        ToastUtil.showTextInContext(getActivity(), rawData);
                    }
                });
    }

    /**
     * Fills two tag adapters from the available tag lists and pre-selects the tags already on the
     * task. Tags and preselection are set only for a non-null list; otherwise that adapter stays
     * empty but is still attached.
     */
    private void setupRecyclers() {
        if (PatchProxy.proxyNoArgs(this, redirectPatch, false, 240).isConsumed) {
            return;
        }
        // Returning here leaves both adapters null and the lists without layout managers, which
        // submitRemark handles by resending the task's tags.
        if (taskInfo == null || remarkLists == null) {
            PLog.e("RemarkDialog", "mTaskInfo or mRemarkTagListResult is null");
            return;
        }
        orderRemarkAdapter = new RemarkTagAdapter();
        userRemarkAdapter = new RemarkTagAdapter();
        if (remarkLists.orderRemarkTagList != null) {
            orderRemarkAdapter.setTags(remarkLists.orderRemarkTagList);
            orderRemarkAdapter.addSelectedTags(taskInfo.orderRemarks);
        }
        if (remarkLists.userRemarkTagList != null) {
            userRemarkAdapter.setTags(remarkLists.userRemarkTagList);
            userRemarkAdapter.addSelectedTags(taskInfo.userRemarks);
        }

        userRemarkList.setLayoutManager(new LineFeedLayoutManager());
        orderRemarkList.setLayoutManager(new LineFeedLayoutManager());

        // Adds 8 dp of right and bottom space to every tag, giving a gap between neighbours and
        // between rows; the size is converted to pixels on each call.
        orderRemarkList.addItemDecoration(new RecyclerView.ItemDecoration() {
            public PatchInvoker redirectPatch;
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (PatchProxy.proxy(new Object[]{
                        outRect,
                        view,
                        parent,
                        state
                }, this, redirectPatch, false, 227).isConsumed) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = ScreenUtil.dip2px(8);
                outRect.bottom = ScreenUtil.dip2px(8);
            }
        });

        userRemarkList.addItemDecoration(new RecyclerView.ItemDecoration() {
            public PatchInvoker redirectPatch;
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (PatchProxy.proxy(new Object[]{
                        outRect,
                        view,
                        parent,
                        state
                }, this, redirectPatch, false, 234).isConsumed) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = ScreenUtil.dip2px(8);
                outRect.bottom = ScreenUtil.dip2px(8);
            }
        });

        // Adapters are attached last, after layout managers and decorations are in place.
        orderRemarkList.setAdapter(orderRemarkAdapter);
        userRemarkList.setAdapter(userRemarkAdapter);
    }

    /**
     * Prefills both text fields from the task, installs length filters that toast when input is
     * cut, and keeps the counters in sync with every edit.
     */
    private void setupInputs() {
        if (PatchProxy.proxyNoArgs(this, redirectPatch, false, 242).isConsumed) {
            return;
        }
        if (taskInfo == null) {
            PLog.e("RemarkDialog", "mTaskInfo is null");
            return;
        }
        // The prefill happens before setFilters, so a stored remark longer than the limit is shown
        // in full rather than cut.
        if (!TextUtils.isEmpty(taskInfo.remark)) {
            orderRemarkInput.setText(taskInfo.remark);
        }
        if (!TextUtils.isEmpty(taskInfo.userRemark)) {
            userRemarkInput.setText(taskInfo.userRemark);
        }
        // Shows a toast whenever the input would exceed the length limit
        orderRemarkInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(orderRemarkLimit) {
            public PatchInvoker redirectPatch;
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                PatchResult patchResult = PatchProxy.proxy(new Object[]{
                        source,
                        Integer.valueOf(start),
                        Integer.valueOf(end),
                        dest,
                        Integer.valueOf(dstart),
                        Integer.valueOf(dend)
                }, this, redirectPatch, false, 232);
                if (patchResult.isConsumed) {
                    return (CharSequence) patchResult.result;
                }
                // keep is how many new characters fit: the limit minus the text that remains after
                // removing the replaced range. With limit 50, dest length 48 and 5 characters
                // inserted at the caret (dstart equals dend), keep is 2, below 5, so the toast
                // shows and the parent filter keeps only the first 2 characters.
                int keep = orderRemarkLimit - (dest.length() - (dend - dstart));
                // keep of 0 or less means the field is already full; the toast shows and the
                // parent filter rejects the insertion. A pure deletion has end equal to start and
                // usually passes both checks silently.
                if (keep <= 0) {
                    ToastUtil.showTextInContext(getActivity(),
                            StringFacade.getString(R.string.max_input_limit, orderRemarkLimit));
                } else if (keep < end - start) {
                    ToastUtil.showTextInContext(getActivity(),
                            StringFacade.getString(R.string.max_input_limit, orderRemarkLimit));
                }
                // The parent LengthFilter does the actual truncation; this override only adds the
                // toast.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }});

        userRemarkInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(userRemarkLimit) {
            public PatchInvoker redirectPatch;
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                PatchResult patchResult = PatchProxy.proxy(new Object[]{
                        source,
                        Integer.valueOf(start),
                        Integer.valueOf(end),
                        dest,
                        Integer.valueOf(dstart),
                        Integer.valueOf(dend)
                }, this, redirectPatch, false, 235);
                if (patchResult.isConsumed) {
                    return (CharSequence) patchResult.result;
                }
                // Same rule as the order field, against userRemarkLimit; with limit 20 and 20
                // characters present, typing one more gives keep 0 and is rejected with a toast.
                int keep = userRemarkLimit - (dest.length() - (dend - dstart));
                if (keep <= 0) {
                    ToastUtil.showTextInContext(getActivity(),
                            StringFacade.getString(R.string.max_input_limit, userRemarkLimit));
                } else if (keep < end - start) {
                    ToastUtil.showTextInContext(getActivity(),
                            StringFacade.getString(R.string.max_input_limit, userRemarkLimit));
                }
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }});

        // Called once before the watchers are added so the counters show the prefilled text's
        // length at once.
        updateCounters();
        orderRemarkInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker redirectPatch;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (PatchProxy.proxy(new Object[]{
                        s,
                        Integer.valueOf(start),
                        Integer.valueOf(count),
                        Integer.valueOf(after)
                }, this, redirectPatch, false, 229).isConsumed) {
                    return;
                }
                // Only the order field logs each pending change; the user field's watcher does
                // nothing at this stage.
                PLog.i("RemarkDialog", "s: %s, start: %s, count: %s, after: %s", s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, redirectPatch, false, 233).isConsumed) {
                    return;
                }
                // Any edit in either field refreshes all four labels, not just its own pair.
                updateCounters();
            }
        });

        userRemarkInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker redirectPatch;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, redirectPatch, false, 223).isConsumed) {
                    return;
                }
                updateCounters();
            }
        });
    }

    /**
     * Writes each field's current length and its limit into the four labels; it reads the inputs
     * directly, so it must not run before createView assigns them.
     */
    private void updateCounters() {
        if (PatchProxy.proxyNoArgs(this, redirectPatch, false, 246).isConsumed) {
            return;
        }
        SafeCollections.setText(orderCountText, String.valueOf(orderRemarkInput.getText().length()));
        SafeCollections.setText(orderLimitText, String.valueOf(orderRemarkLimit));
        SafeCollections.setText(userCountText, String.valueOf(userRemarkInput.getText().length()));
        SafeCollections.setText(userLimitText, String.valueOf(userRemarkLimit));
    }

    /**
     * Implemented by the caller to react after a remark has been saved and copied into the task.
     */
    public interface RemarkCallback {
        void onSaved();
    }

    /**
     * Tells DeliverBaseDialog this dialog cannot restore its state; its task, tags and callback
     * are only ever set in code through setTaskData.
     */
    @Override
    public boolean canRestoreState() {
        return false;
    }

}
