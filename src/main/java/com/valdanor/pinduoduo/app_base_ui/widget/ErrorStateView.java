/*
 * Scrollable container holding one lazily inflated view per page state, such as empty data,
 * network off, request failed, not found and loading. initViews inflates the shell layout, hides
 * the whole view and wraps each stub in an ErrorStateInflater. Each setter forwards to the
 * inflated state view when it exists and otherwise to that state's inflater. The retry listener is
 * passed only to the states that accept retries.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * 页面整体状态(出错了，页面未找到，网络未连接的等状态)
 */

public class ErrorStateView extends NestedScrollView {

  /**
   * Content area of the shell layout, looked up in initViews.
   */
  private ViewGroup contentContainer;

  /**
   * Created with new in initViews, so these are non-null once the constructor has run.
   */
  private ErrorStateInflater emptyDataStub;
  private ErrorStateInflater wifiOffStub;
  private ErrorStateInflater requestFailedStub;
  private ErrorStateInflater notFoundStub;
  private ErrorStateInflater loadingStub;
  private ErrorStateInflater accessDeniedStub;
  private ErrorStateInflater prePageStub;
  private ErrorStateInflater maintenanceStub;
  private ErrorStateInflater timeoutStub;
  private ErrorStateInflater serverBusyStub;
  private ErrorStateInflater rateLimitStub;
  private ErrorStateController state;

  /**
   * These stay null until inflated. The setters check them first, so calls made after inflation
   * reach the live view rather than the inflater.
   */
  private AbsErrorStateView emptyDataErrorView;
  private AbsErrorStateView wifiOffErrorView;
  private AbsErrorStateView requestFailedErrorView;
  private AbsErrorStateView notFoundErrorView;
  private AbsErrorStateView loadingErrorView;
  private AbsErrorStateView accessDeniedErrorView;
  private AbsErrorStateView prePageErrorView;
  private AbsErrorStateView maintenanceErrorView;
  private AbsErrorStateView timeoutErrorView;
  private AbsErrorStateView serverBusyErrorView;
  private AbsErrorStateView rateLimitErrorView;

  /**
   * The last listener passed to setOnRetryListener.
   */
  private RetryListener retryListener;
  /**
   * Recorded by setShowLoadingView.
   */
  private boolean showLoading = false;

  /**
   * Holds the listener from the lazy setter while the network-off view is not yet a
   * NetworkOffErrorView.
   */
  private android.view.View.OnClickListener pendingInfoIconListener;

  public ErrorStateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);

  }

  public ErrorStateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews(context);
  }

  /**
   * This follows the pattern shared by the hint setters: before inflation the hint goes to the
   * inflater, afterwards to the view.
   */
  public void setPrePageViewHint(String hint) {
    if (prePageErrorView == null) {
      if (prePageStub != null) {
        prePageStub.setHint(hint);
      }
    } else {
      prePageErrorView.setHint(hint);
    }
  }

  /**
   * Records the flag, and sets an already inflated loading view to INVISIBLE.
   */
  public void setShowLoadingView(boolean show) {
    showLoading = show;
    if (loadingErrorView != null) {
      loadingErrorView.setVisibility(INVISIBLE);
    }
  }

  public void setEmptyDataHint(String hint) {
    if (emptyDataErrorView == null) {
      if (emptyDataStub != null) {
        emptyDataStub.setHint(hint);
      }
    } else {
      emptyDataErrorView.setHint(hint);
    }
  }

  /**
   * Drawable ids take the same view-or-inflater route as the hints, and zero is passed through
   * unchanged.
   */
  public void setEmptyDataDrawableResource(int resId) {
    if (emptyDataErrorView == null) {
      if (emptyDataStub != null) {
        emptyDataStub.setHintDrawableResource(resId);
      }
    } else {
      emptyDataErrorView.setHintDrawableResource(resId);
    }
  }

  public void setWifiOffHint(String hint) {
    if (wifiOffErrorView == null) {
      if (wifiOffStub != null) {
        wifiOffStub.setHint(hint);
      }
    } else {
      wifiOffErrorView.setHint(hint);
    }
  }

  public void setRequestFailedHint(String hint) {
    if (requestFailedErrorView == null) {
      if (requestFailedStub != null) {
        requestFailedStub.setHint(hint);
      }
    } else {
      requestFailedErrorView.setHint(hint);
    }
  }

  public void setRequestFailedDrawableResource(int resId) {
    if (requestFailedErrorView == null) {
      if (requestFailedStub != null) {
        requestFailedStub.setHintDrawableResource(resId);
      }
    } else {
      requestFailedErrorView.setHintDrawableResource(resId);
    }
  }

  public void setNotFoundHint(String hint) {
    if (notFoundErrorView == null) {
      if (notFoundStub != null) {
        notFoundStub.setHint(hint);
      }
    } else {
      notFoundErrorView.setHint(hint);
    }
  }

  public void setLoadingHint(String hint) {
    if (loadingErrorView == null) {
      if (loadingStub != null) {
        loadingStub.setHint(hint);
      }
    } else {
      loadingErrorView.setHint(hint);
    }
  }

  /**
   * The resource-id overloads resolve the string with the view's context and reuse the String
   * setters.
   */
  public void setEmptyDataHint(int stringRes) {
    setEmptyDataHint(getContext().getString(stringRes));
  }

  public void setLoadingHint(int stringRes) {
    setLoadingHint(getContext().getString(stringRes));
  }

  public void setWifiOffHint(int stringRes) {
    setWifiOffHint(getContext().getString(stringRes));
  }

  public void setRequestFailedHint(int stringRes) {
    setRequestFailedHint(getContext().getString(stringRes));
  }

  public void setNotFoundHint(int stringRes) {
    setNotFoundHint(getContext().getString(stringRes));
  }

  /**
   * Inflating into this view lets the findViewById calls below search the shell layout.
   * setFillViewport lets the content stretch to the scroll view's height, and the whole view
   * starts INVISIBLE.
   */
  private void initViews(Context context) {
    SafeCollections.inflateSafe(context, R.layout.error_state_view, this);
    setFillViewport(true);
    setVisibility(INVISIBLE);
    contentContainer = findViewById(R.id.fl_content_container);
    emptyDataStub = new ErrorStateInflater(context, findViewById(R.id.stub_empty_data));
    wifiOffStub = new ErrorStateInflater(context, findViewById(R.id.stub_wifi_off));
    requestFailedStub = new ErrorStateInflater(context, findViewById(R.id.stub_request_failed));
    notFoundStub = new ErrorStateInflater(context, findViewById(R.id.stub_not_found));
    loadingStub = new ErrorStateInflater(context, findViewById(R.id.stub_loading));
    accessDeniedStub = new ErrorStateInflater(context, findViewById(R.id.stub_access_denied));
    prePageStub = new ErrorStateInflater(context, findViewById(R.id.stub_pre_page));
    maintenanceStub = new ErrorStateInflater(context, findViewById(R.id.stub_maintenance));
    timeoutStub = new ErrorStateInflater(context, findViewById(R.id.stub_timeout));
    serverBusyStub = new ErrorStateInflater(context, findViewById(R.id.stub_server_buys));
    rateLimitStub = new ErrorStateInflater(context, findViewById(R.id.stub_rate_limit));
  }

  /**
   * Seven states receive the listener: request failed, network off, maintenance, access denied,
   * timeout, server busy and rate limit. Empty data, not found, loading and pre-page are not given
   * it.
   */
  public void setOnRetryListener(RetryListener listener) {
    this.retryListener = listener;
    if (requestFailedErrorView != null) {
      requestFailedErrorView.setOnRetryListener(listener);
    } else {
      if (requestFailedStub != null) {
        requestFailedStub.setOnRetryListener(listener);
      }
    }

    if (wifiOffErrorView != null) {
      wifiOffErrorView.setOnRetryListener(listener);
    } else {
      if (wifiOffStub != null) {
        wifiOffStub.setOnRetryListener(listener);
      }
    }

    if (maintenanceErrorView != null) {
      maintenanceErrorView.setOnRetryListener(listener);
    } else {
      if (maintenanceStub != null) {
        maintenanceStub.setOnRetryListener(listener);
      }
    }

    if (accessDeniedErrorView != null) {
      accessDeniedErrorView.setOnRetryListener(listener);
    } else {
      if (accessDeniedStub != null) {
        accessDeniedStub.setOnRetryListener(listener);
      }
    }

    if (timeoutErrorView != null) {
      timeoutErrorView.setOnRetryListener(listener);
    } else {
      if (timeoutStub != null) {
        timeoutStub.setOnRetryListener(listener);
      }
    }

    if (serverBusyErrorView != null) {
      serverBusyErrorView.setOnRetryListener(listener);
    } else {
      if (serverBusyStub != null) {
        serverBusyStub.setOnRetryListener(listener);
      }
    }

    if (rateLimitErrorView != null) {
      rateLimitErrorView.setOnRetryListener(listener);
    } else {
      if (rateLimitStub != null) {
        rateLimitStub.setOnRetryListener(listener);
      }
    }

  }

  public ErrorStateController getState() {
    return state;
  }

  /**
   * Forces the network-off view to inflate so the listener can be attached at once. If the
   * inflated view is not a NetworkOffErrorView, or it has no info icon, the listener is not
   * attached.
   */
  public void setNetworkOffInfoIconOnClickListener(View.OnClickListener listener) {
    if (wifiOffErrorView == null && wifiOffStub != null) {
      wifiOffErrorView = wifiOffStub.inflate();
    }
    if (wifiOffErrorView instanceof NetworkOffErrorView) {
      View infoIconView = ((NetworkOffErrorView) wifiOffErrorView).getInfoIconView();
      if (infoIconView != null) {
        infoIconView.setOnClickListener(listener);
      }
    }
  }

  /**
   * Does not inflate anything. If the network-off view is already a NetworkOffErrorView, the
   * listener is attached now; otherwise it is kept in pendingInfoIconListener.
   */
  public void setNetworkOffInfoIconOnClickListenerLazy(View.OnClickListener listener) {
    if (wifiOffErrorView instanceof NetworkOffErrorView) {
      View infoIconView = ((NetworkOffErrorView) wifiOffErrorView).getInfoIconView();
      if (infoIconView != null) {
        infoIconView.setOnClickListener(listener);
      }
    } else {
      pendingInfoIconListener = listener;
    }
  }
}
