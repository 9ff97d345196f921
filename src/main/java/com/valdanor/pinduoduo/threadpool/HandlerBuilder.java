/*
 * Fluent builder that collects a thread type, business tag, looper, callback, logging flag and
 * dispatch override, then passes them to a lazily created factory that makes handlers. The factory
 * class is fixed during static initialization and built by reflection on first use. build and
 * buildOrigin choose the factory overload by thread type. The static getters ask the factory
 * directly for main or shared handlers.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class HandlerBuilder {

  /**
   * Monitor for the lazy factory creation; it is initialized before the static block below runs.
   */
  private static Object lock = new Object();

  static {
    // Runs before the creator field's initializer. That initializer only sets creator, and
    // creatorClass has no initializer, so the class chosen here survives class initialization.
    initCreatorClass();
  }

  private static HandlerFactory creator = null;
  private static Class<? extends HandlerFactory> creatorClass;

  /**
   * Double-checked lazy creation. Any reflective failure, or a null result, ends as
   * IllegalStateException, so callers never receive null.
   */
  private static HandlerFactory getCreator() {
    if (creator == null) {
      synchronized (lock) {
        if (creator == null) {
          try {
            // Class.newInstance needs an accessible no-argument constructor on the factory class.
            creator = creatorClass.newInstance();
            if (creator == null) {
              throw new IllegalStateException("No implementation found for IHandlerCreator");
            }
          } catch (Exception e) {
            if (creator == null) {
              throw new IllegalStateException("No implementation found for IHandlerCreator");
            }
          } finally {
            if (creator == null) {
              throw new IllegalStateException("No implementation found for IHandlerCreator");
            }
          }
        }
      }
    }
    return creator;
  }

  final private ThreadType threadType;
  final private ThreadBiz threadBiz;
  /**
   * Constructors without a looper argument keep the main looper here, but build ignores this field
   * for the Main and Work types.
   */
  private Looper looper = Looper.getMainLooper();
  private boolean noLog = false;
  Handler.Callback callback;
  private PddHandler.HandlerOverride handlerOverride;

  private HandlerBuilder(@NonNull ThreadType threadType, @NonNull ThreadBiz threadBiz) {
    this.threadType = threadType;
    this.threadBiz = threadBiz;
    init();
  }

  private HandlerBuilder(@NonNull ThreadType threadType, @NonNull ThreadBiz threadBiz, Looper looper) {
    this.threadType = threadType;
    this.threadBiz = threadBiz;
    this.looper = looper;
    init();
  }

  public static HandlerBuilder generate(@NonNull ThreadBiz biz, Looper looper) {
    return new HandlerBuilder(ThreadType.Normal, biz, looper);
  }

  public static HandlerBuilder generateMain(@NonNull ThreadBiz biz) {
    return new HandlerBuilder(ThreadType.Main, biz);
  }

  @Deprecated
  public static HandlerBuilder generateWork(@NonNull ThreadBiz biz) {
    return new HandlerBuilder(ThreadType.Work, biz);
  }

  /**
   * Produces the same Work builder as the deprecated generateWork.
   */
  public static HandlerBuilder generateShare(@NonNull ThreadBiz biz) {
    return new HandlerBuilder(ThreadType.Work, biz);
  }

  private void init() {
  }

  enum ThreadType {
    Main, Work, Normal
  }

  public HandlerBuilder noLog() {
    noLog = true;
    return this;
  }

  public HandlerBuilder callback(Handler.Callback callback) {
    this.callback = callback;
    return this;
  }

  public HandlerBuilder handlerOverride(PddHandler.HandlerOverride override) {
    this.handlerOverride = override;
    return this;
  }

  public PddHandler build() {
    // Main always uses the main looper, Work uses the factory overload that takes no looper, and
    // Normal (from generate) uses the stored looper.
    switch (threadType) {
      case Main:
        return getCreator().createHandler(threadBiz, Looper.getMainLooper(), callback, noLog, handlerOverride);
      case Work:
        return getCreator().createHandler(threadBiz, callback, noLog, handlerOverride);
      default:
        return getCreator().createHandler(threadBiz, looper, callback, noLog, handlerOverride);
    }
  }

  /**
   * Same dispatch as build, but it also passes a tag and returns a plain framework Handler.
   */
  public Handler buildOrigin(String tag) {
    switch (threadType) {
      case Main:
        return getCreator().createHandler(threadBiz, Looper.getMainLooper(), tag, callback, noLog, handlerOverride);
      case Work:
        return getCreator().createHandler(threadBiz, tag, callback, noLog, handlerOverride);
      default:
        return getCreator().createHandler(threadBiz, looper, tag, callback, noLog, handlerOverride);
    }
  }

  public static PddHandler getMainHandler(@NonNull ThreadBiz biz) {
    return getCreator().createMainHandler(biz);
  }

  @Deprecated
  public static PddHandler getWorkHandler(@NonNull ThreadBiz biz) {
    return getCreator().createShareHandler(biz);
  }

  public static PddHandler shareHandler(@NonNull ThreadBiz biz) {
    return getCreator().createShareHandler(biz);
  }

  private static void initCreatorClass() {
    creatorClass = HandlerRegistry.class;
  }
}
