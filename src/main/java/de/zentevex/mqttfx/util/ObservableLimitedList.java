/*
 * Every overridden add, addAll and setAll first changes the wrapped observable array list through
 * the property and then trims it from the front. Listeners therefore get two change events per
 * call: one for the addition, and one for the removal if the list went over the limit.
 */
package de.zentevex.mqttfx.util;

import java.util.Collection;

import javafx.beans.Observable;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.util.Callback;

/**
 * An observable list holding at most limit elements: after elements are added, the oldest ones
 * (from index 0) are dropped until the limit is kept. With an extractor, changes of the elements'
 * observables fire update events as in {@link FXCollections#observableArrayList(Callback)}.
 */
public class ObservableLimitedList<E> extends SimpleListProperty<E> {

    /**
     * The maximum number of elements kept after each growing call. With 0, every add leaves the
     * list empty again.
     */
    private final int limit;

    public ObservableLimitedList(int limit) {
        super(FXCollections.observableArrayList());
        this.limit = limit;
    }

    public ObservableLimitedList(int limit, Callback<E, Observable[]> extractor) {
        super(FXCollections.observableArrayList(extractor));
        this.limit = limit;
    }

    @Override
    public boolean add(E element) {
        // The returned value is the wrapped list's result, even if the trim then removes the
        // element just added.
        boolean changed = super.add(element);
        dropOldest();
        return changed;
    }

    @Override
    public void add(int index, E element) {
        // Inserting near the front of a full list can drop the new element itself. With limit 3,
        // add(0, x) on [a, b, c] gives [x, a, b, c], and the trim gives back [a, b, c].
        super.add(index, element);
        dropOldest();
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        boolean changed = super.addAll(elements);
        dropOldest();
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        boolean changed = super.addAll(index, elements);
        dropOldest();
        return changed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(E... elements) {
        boolean changed = super.addAll(elements);
        dropOldest();
        return changed;
    }

    @Override
    public boolean setAll(Collection<? extends E> elements) {
        // Replacing the contents with more elements than the limit keeps only the last ones. With
        // limit 3, setAll(a, b, c, d, e) ends as [c, d, e].
        boolean changed = super.setAll(elements);
        dropOldest();
        return changed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean setAll(E... elements) {
        boolean changed = super.setAll(elements);
        dropOldest();
        return changed;
    }

    private void dropOldest() {
        // With size 5 and limit 3, excess is 2, and indices 0 and 1 are removed in one range
        // removal.
        int excess = size() - limit;
        if (excess > 0) {
            remove(0, excess);
        }
    }
}
