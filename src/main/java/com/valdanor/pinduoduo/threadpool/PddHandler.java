/*
 * Wraps an Android Handler so each post, send, remove and obtain call can carry a task name and an
 * optional sub-business tag. Those tags are accepted, but each call forwards only the framework
 * arguments to the wrapped handler. The constructors choose how the inner handler is built: a
 * plain Handler, or an OverrideHandler that adapts a legacy callback, a weakly held consumer or a
 * given Handler.Callback, and can route dispatch through a HandlerOverride. HandlerOverride hooks
 * receive the handler as IHandler, so they can fall back to framework behaviour through the
 * SuperCall methods.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class PddHandler implements ThreadHandler, BizHandler {
  /**
   * Set once per constructor. All delegating methods act on this instance, and getOriginHandler
   * exposes it directly.
   */
  final Handler handler;

  PddHandler(@NonNull ThreadBiz biz, Looper looper) {
    this(biz, looper, false);
  }

  PddHandler(@NonNull ThreadBiz biz, Looper looper, boolean noLog) {
    // Uses the two-argument factory, so the inner handler has no callback and no override hook.
    handler = createHandler(looper, noLog);
  }

  @Deprecated
  PddHandler(@NonNull ThreadBiz biz, Looper looper, @NonNull HandleCallback callback) {
    this(biz, looper, callback, false);
  }

  @Deprecated
  PddHandler(@NonNull ThreadBiz biz, Looper looper, @NonNull HandleCallback callback, boolean noLog) {
    // The legacy callback is adapted so that it consumes every message, and Handler.handleMessage
    // is then never reached.
    handler = createHandler(looper, new ThreadTypeCallback(callback), noLog, null);
  }

  @Deprecated
  PddHandler(@NonNull ThreadBiz biz, Looper looper, @NonNull MessageConsumer consumer) {
    this(biz, looper, consumer, false);
  }

  @Deprecated
  PddHandler(@NonNull ThreadBiz biz, Looper looper, @NonNull MessageConsumer consumer, boolean noLog) {
    // The consumer is held only weakly, so it can be collected while messages are still queued;
    // those messages are then dropped.
    handler = createHandler(looper, new WeakMessageCallback(consumer), noLog, null);
  }

  PddHandler(@NonNull ThreadBiz biz, Looper looper, Handler.Callback callback, boolean noLog, HandlerOverride handlerOverride) {
    handler = createHandler(looper, callback, noLog, handlerOverride);
  }

  /**
   * 创建handler
   */
  Handler createHandler(Looper looper, boolean noLog) {
    // A plain Handler: posted Runnables run, while sent messages reach only the base
    // handleMessage, which does nothing.
    return new Handler(looper);
  }

  Handler createHandler(Looper looper, Handler.Callback callback, boolean noLog, HandlerOverride handlerOverride) {
    // Every constructor except the looper-only pair builds this subclass, so handlerOverride can
    // intercept dispatch.
    return new OverrideHandler(looper, callback, noLog, handlerOverride);
  }

  public Looper getLooper() {
    return handler.getLooper();
  }

  public boolean post(@NonNull String name, @NonNull Runnable r) {
    // The name is not passed on. The result is the framework's: false when the message could not
    // be queued, for example because the looper is exiting.
    return handler.post(r);
  }

  public boolean postDelayed(@NonNull String name, @NonNull Runnable r, long delayMillis) {
    return handler.postDelayed(r, delayMillis);
  }

  public boolean post(@NonNull String name, @NonNull String subBiz, @NonNull Runnable r) {
    return handler.post(r);
  }

  public boolean postDelayed(@NonNull String name, @NonNull String subBiz, @NonNull Runnable r, long delayMillis) {
    return handler.postDelayed(r, delayMillis);
  }

  public boolean postAtFrontOfQueue(@NonNull String name, @NonNull Runnable r) {
    // Jumps ahead of all queued work, which can reorder or delay the messages already waiting.
    return handler.postAtFrontOfQueue(r);
  }

  public boolean postAtTime(@NonNull String name, @NonNull Runnable r, long uptimeMillis) {
    // uptimeMillis uses the SystemClock.uptimeMillis time base, not wall-clock time.
    return handler.postAtTime(r, uptimeMillis);
  }

  public boolean postAtTime(@NonNull String name, @NonNull Runnable r, Object token,
      long uptimeMillis) {
    return handler.postAtTime(r, token, uptimeMillis);
  }

  public boolean postDelayed(@NonNull String name, @NonNull Runnable r, Object token,
      long delayMillis) {
    // This framework overload with a token needs API level 28. The token lets
    // removeCallbacksAndMessages cancel the task later.
    return handler.postDelayed(r, token, delayMillis);
  }

  public boolean sendMessageAtFrontOfQueue(@NonNull String name, @NonNull Message msg) {
    return handler.sendMessageAtFrontOfQueue(msg);
  }

  public boolean sendMessageAtFrontOfQueue(@NonNull String name, @NonNull String submodule, @NonNull Message msg) {
    return handler.sendMessageAtFrontOfQueue(msg);
  }

  public boolean sendMessageAtTime(@NonNull String name, @NonNull Message msg, long uptimeMillis) {
    return handler.sendMessageAtTime(msg, uptimeMillis);
  }

  public boolean sendMessageAtTime(@NonNull String name, @NonNull String submodule, @NonNull Message msg, long uptimeMillis) {
    return handler.sendMessageAtTime(msg, uptimeMillis);
  }

  public boolean sendMessageDelayed(@NonNull String name, @NonNull Message msg, long delayMillis) {
    return handler.sendMessageDelayed(msg, delayMillis);
  }

  public boolean sendMessageDelayed(@NonNull String name, @NonNull String submodule, @NonNull Message msg, long delayMillis) {
    return handler.sendMessageDelayed(msg, delayMillis);
  }

  public boolean sendEmptyMessage(@NonNull String name, int what) {
    return handler.sendEmptyMessage(what);
  }

  public boolean sendEmptyMessage(@NonNull String name, @NonNull String submodule, int what) {
    return handler.sendEmptyMessage(what);
  }

  public boolean sendEmptyMessageDelayed(@NonNull String name, int what, long delayMillis) {
    return handler.sendEmptyMessageDelayed(what, delayMillis);
  }

  public boolean sendEmptyMessageDelayed(@NonNull String name, @NonNull String submodule, int what, long delayMillis) {
    return handler.sendEmptyMessageDelayed(what, delayMillis);
  }

  public boolean sendEmptyMessageAtTime(@NonNull String name, int what, long uptimeMillis) {
    return handler.sendEmptyMessageAtTime(what, uptimeMillis);
  }

  public boolean sendEmptyMessageAtTime(@NonNull String name, @NonNull String submodule, int what, long uptimeMillis) {
    return handler.sendEmptyMessageAtTime(what, uptimeMillis);
  }

  public boolean sendMessage(@NonNull String name, @NonNull Message msg) {
    return handler.sendMessage(msg);
  }

  public boolean sendMessage(@NonNull String name, @NonNull String submodule, @NonNull Message msg) {
    return handler.sendMessage(msg);
  }

  /**
   * Removal ignores names, so it affects every message with this what on the inner handler,
   * whoever posted it.
   */
  public void removeMessages(int what) {
    handler.removeMessages(what);
  }

  public void removeMessages(int what, Object object) {
    handler.removeMessages(what, object);
  }

  public void removeCallbacks(@NonNull Runnable r) {
    handler.removeCallbacks(r);
  }

  public void removeCallbacks(@NonNull Runnable r, Object token) {
    handler.removeCallbacks(r, token);
  }

  public void removeCallbacksAndMessages(Object token) {
    // Passing null removes every pending callback and message on this handler.
    handler.removeCallbacksAndMessages(token);
  }

  public Message obtainMessage(@NonNull String name, int what, int arg1, int arg2) {
    // The message targets the inner handler, so sendToTarget queues it there without going through
    // this wrapper.
    return Message.obtain(handler, what, arg1, arg2);
  }

  public Message obtainMessage(@NonNull String name, int what, int arg1, int arg2, Object obj) {
    return Message.obtain(handler, what, arg1, arg2, obj);
  }

  public Message obtainMessage(@NonNull String name, int what, Object obj) {
    return Message.obtain(handler, what, obj);
  }

  public Message obtainMessage(@NonNull String name, int what) {
    return Message.obtain(handler, what);
  }

  public Message obtainMessage(@NonNull String name, Runnable callback) {
    return Message.obtain(handler, callback);
  }

  public Message obtainMessage(@NonNull String name) {
    return Message.obtain(handler);
  }

  public boolean hasMessages(int what) {
    return handler.hasMessages(what);
  }

  public boolean hasMessages(int what, @Nullable Object obj) {
    return handler.hasMessages(what, obj);
  }

  public Handler getOriginHandler() {
    // Posting through the raw handler bypasses these name-carrying methods.
    return handler;
  }

  public interface MessageConsumer {
    void consume(Message message);
  }

  public interface HandleCallback {
    void handleMessage(Message message);
  }

  /**
   * Holds a consumer weakly, so pending messages do not keep it alive.
   */
  static class WeakMessageCallback implements Handler.Callback {

    private final WeakReference<MessageConsumer> listenerRef;

    WeakMessageCallback(MessageConsumer listener) {
      this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public boolean handleMessage(Message message) {
      MessageConsumer listener = listenerRef.get();
      if (listener != null) {
        listener.consume(message);
      }
      // Returns true even when the consumer is gone, so the message is swallowed instead of
      // reaching handleMessage.
      return true;
    }
  }

  /**
   * Adapts the legacy HandleCallback interface to Handler.Callback.
   */
  static class ThreadTypeCallback implements Handler.Callback {

    private final HandleCallback threadType;

    ThreadTypeCallback(@NonNull HandleCallback threadType) {
      this.threadType = threadType;
    }

    @Override
    public boolean handleMessage(Message message) {
      threadType.handleMessage(message);
      // Returning true marks the message handled, so the handler's own handleMessage never runs
      // for it.
      return true;
    }
  }

  static class OverrideHandler extends Handler implements HandlerOverride.IHandler {

    private HandlerOverride handlerOverride;

    public OverrideHandler(Looper looper, Handler.Callback callback, boolean noLog, HandlerOverride handlerOverride) {
      super(looper, callback);
      this.handlerOverride = handlerOverride;
    }

    @Override
    public void dispatchMessage(Message msg) {
      // With no override this behaves as a plain Handler: the framework runs a posted Runnable,
      // else the callback, else handleMessage.
      if (handlerOverride != null) {
        // If the override skips dispatchMessageSuperCall, neither the callback nor handleMessage
        // runs for this message.
        handlerOverride.dispatchMessageOverride(this, msg);
      } else {
        super.dispatchMessage(msg);
      }
    }

    @Override
    public void handleMessage(Message msg) {
      // Reached only from the framework dispatch, either after the callback declined the message
      // or when there is no callback.
      if (handlerOverride != null) {
        handlerOverride.handleMessageOverride(this, msg);
      } else {
        super.handleMessage(msg);
      }
    }

    @Override
    public void dispatchMessageSuperCall(Message msg) {
      // Gives overrides access to the default dispatch that this class's dispatchMessage would
      // otherwise intercept.
      super.dispatchMessage(msg);
    }

    @Override
    public void handleMessageSuperCall(Message msg) {
      super.handleMessage(msg);
    }
  }

  public static class HandlerOverride {

    /**
     * The default delegates straight back, so an override that is not subclassed behaves like no
     * override.
     */
    public void dispatchMessageOverride(IHandler target, Message msg) {
      target.dispatchMessageSuperCall(msg);
    }

    public void handleMessageOverride(IHandler target, Message msg) {
      target.handleMessageSuperCall(msg);
    }

    /**
     * Implemented by OverrideHandler, so overrides can call the framework defaults without
     * recursing into their own hooks.
     */
    public interface IHandler {
      void dispatchMessageSuperCall(Message msg);

      void handleMessageSuperCall(Message msg);
    }
  }
}
