package a.a.a;

/**
 * Stand-in for the type pool of the list-adapter library the app was built with (its names are
 * obfuscated as a.a.a), which no registry serves: item classes and the binders registered for them.
 */
public interface j {

    void register(Class<?> clazz, c<?, ?> binder);

    /**
     * Index of the binder for this class, or of the first registered superclass; -1 if none.
     */
    int indexOf(Class<?> clazz);

    c<?, ?> getBinder(int index);
}
