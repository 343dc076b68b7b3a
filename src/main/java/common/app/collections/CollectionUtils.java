package common.app.collections;

import java.util.List;

public final class CollectionUtils {

    /** Tells whether getItem() is the one looked for. */
    public abstract static class Finder<T> {
        /**
         * Set by indexOf before each test().
         */
        private T item;

        protected abstract boolean test();

        public T getItem() {
            return item;
        }
    }

    /** Runs for each item, with its index. */
    public abstract static class Visitor<T> {
        protected T item;
        protected int index;

        public abstract void run();
    }

    private CollectionUtils() {
    }

    /** The index of the first item the finder accepts, -1 when there is none. */
    public static <T> int indexOf(List<T> list, Finder<T> finder) {
        for (int i = 0; i < list.size(); i++) {
            // The item is written into the finder before test(), which reads it through getItem().
            // After the search, the finder holds the last item it tested.
            finder.item = list.get(i);
            if (finder.test()) return i;
        }
        // An empty list, or one where nothing is accepted, gives -1.
        return -1;
    }

    public static <T> void forEach(List<T> list, Visitor<T> visitor) {
        // The size is read on every pass, so items the visitor appends are visited too.
        for (int i = 0; i < list.size(); i++) {
            visitor.item = list.get(i);
            visitor.index = i;
            visitor.run();
        }
    }
}
