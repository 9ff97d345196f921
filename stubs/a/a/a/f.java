package a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the list-adapter library's default type pool (obfuscated as a.a.a), which no
 * registry serves. Registering a class again replaces its binder.
 */
public class f implements j {

    private final List<Class<?>> classes = new ArrayList<>();
    private final List<c<?, ?>> binders = new ArrayList<>();

    @Override
    public void register(Class<?> clazz, c<?, ?> binder) {
        int index = classes.indexOf(clazz);
        if (index >= 0) {
            binders.set(index, binder);
        } else {
            classes.add(clazz);
            binders.add(binder);
        }
    }

    @Override
    public int indexOf(Class<?> clazz) {
        int index = classes.indexOf(clazz);
        if (index >= 0) {
            return index;
        }
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).isAssignableFrom(clazz)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public c<?, ?> getBinder(int index) {
        return binders.get(index);
    }
}
