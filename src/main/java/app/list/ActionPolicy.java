package app.list;

/** Represents policy to lock/disable actions across UI */
public interface ActionPolicy {
    /**
     * Each check gets the class of the row items, so a host can allow an action for one kind of
     * list and not another.
     */
    boolean canDrag(Class<?> klass);
    boolean canEdit(Class<?> klass);
    boolean canSwipe(Class<?> klass);
    boolean canContextMenu(Class<?> klass);
    boolean canSelect(Class<?> klass);
}
