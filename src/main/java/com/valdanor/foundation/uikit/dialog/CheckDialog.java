/*
 * Shows one tutorial image in a dialog, and a tap on the image counts as confirmation. The caller
 * sets the listener and then calls showWithPhoto, which stores the photo before showing so that
 * initViews can load it when the view is built.
 */
package com.valdanor.foundation.uikit.dialog;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.entity.TutorialResponse;

public class CheckDialog extends BaseDialog {

  private PhotoConfirmListener confirmListener;
  private ImageView imageView;
  /**
   * Read only in initViews, so it must be set before the view is created; a photo passed after
   * that is never loaded.
   */
  private TutorialResponse.TutorialData photo;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.check_dialog, container, false);
    initViews(view);
    return view;
  }

  protected void initViews(View view) {
    imageView = view.findViewById(R.id.check_dialog_photo);
    PLog.i("CheckDialog", "info judge");
    // Without a photo the image view stays empty, but it still accepts the confirming tap.
    if (photo != null) {
      Glide.with(view.getContext())
           .load(photo.tutorialContent)
           .into(imageView);
    }
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (confirmListener != null) {
          confirmListener.onConfirm();
        }
        // Runs after the listener, so the callback fires before the dialog closes; with no
        // listener a tap only dismisses.
        dismiss();
      }
    });
  }

  public void setConfirmListener(PhotoConfirmListener confirmListener) {
    this.confirmListener = confirmListener;
  }

  public void showWithPhoto(android.support.v4.app.FragmentManager fm,
                            TutorialResponse.TutorialData photo) {
    this.photo = photo;
    this.show(fm, null);
  }

  public interface PhotoConfirmListener {
    void onConfirm();
  }
}
