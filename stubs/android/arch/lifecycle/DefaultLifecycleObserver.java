package android.arch.lifecycle;

/**
 * Stand-in for DefaultLifecycleObserver of android.arch.lifecycle:common-java8, which no registry
 * serves: a lifecycle observer whose callbacks all do nothing unless overridden. The lifecycle
 * runtime dispatches to it as a FullLifecycleObserver.
 */
public interface DefaultLifecycleObserver extends FullLifecycleObserver {

    @Override
    default void onCreate(LifecycleOwner owner) {
    }

    @Override
    default void onStart(LifecycleOwner owner) {
    }

    @Override
    default void onResume(LifecycleOwner owner) {
    }

    @Override
    default void onPause(LifecycleOwner owner) {
    }

    @Override
    default void onStop(LifecycleOwner owner) {
    }

    @Override
    default void onDestroy(LifecycleOwner owner) {
    }
}
