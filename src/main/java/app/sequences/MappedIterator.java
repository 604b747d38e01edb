package app.sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.boop.NotificationHelper;
import app.boop.RecentEventMap;
import kotlin.jvm.functions.Function1;

/**
 * Lazily walks the values that a NotificationHelper holds as (RecentEventMap source, Function1
 * filter) and yields those for which the filter answers true.
 */
public final class MappedIterator implements Iterator {
    private final Iterator source;
    private final Function1 filter;
    private Object next;
    private boolean ready;

    public MappedIterator(NotificationHelper filtered) {
        this.source = ((Iterable) ((RecentEventMap) filtered.context).byId).iterator();
        this.filter = (Function1) filtered.notificationManager;
    }

    @Override
    public boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object candidate = source.next();
            if (Boolean.TRUE.equals(filter.invoke(candidate))) { next = candidate; ready = true; }
        }
        return ready;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        ready = false;
        return next;
    }
}
