package common.list.mapper;

/**
 * Stand-in for the list-adapter library's one-to-many linker, which no registry serves: maps an
 * item to the index of the binder (among those given to to(...)) that shows it.
 */
public interface FlagMapper<T> {

    int toSelectedFlag(T item);
}
