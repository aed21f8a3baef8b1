/*
 * Keeps key-value entries in insertion order either as a guarded LinkedHashMap, as a list of
 * CacheEntry objects, or as both, and builds the missing form only when a caller asks for it. The
 * state field records which form is current: asMap and asList fill in the missing form and move to
 * BOTH, while ensureList drops the map so the list becomes the only copy callers may edit. Map
 * writes pass through GuardedMap and its set, collection and iterator wrappers, and each of them
 * calls this object's checkMutable before changing anything, so makeImmutable stops them. equals
 * and hashCode work on the map form and build it when needed.
 */
package com.dralafen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LazyEntryMap<K, V> implements Mutability {

    /**
     * MAP is set only by the constructor, while list is still null; LIST means map is null and the
     * list is the only copy; BOTH means the map was built from the list or the list from the map.
     */
    private enum Mode {
        MAP, LIST, BOTH;
    }

    /**
     * All CacheEntry creation and all writing of entries back into a map go through this
     * converter, by way of toEntry, putEntry and emptyEntry.
     */
    private EntryConverter<K, V> converter;

    /**
     * This is a mutable list of all entries we currently carry in this object
     */
    private List<CacheEntry> list;

    /**
     * This is a mutable map of all entries that object may have
     */
    private GuardedMap<K, V> map;

    /**
     * Tells whether the list, the map or both currently hold the entries.
     */
    private volatile Mode state;

    /**
     * The mutability state of this object. Methods that add, remove
     * or modify the state will not work if the object has been marked
     * as non-mutable.
     */
    private volatile boolean mutable;

    /**
     * Converts between CacheEntry objects and map entries.
     */
    private interface EntryConverter<K, V> {
        CacheEntry toEntry(K key, V value);

        void putEntry(CacheEntry entry, Map<K, V> map);

        CacheEntry newEntry();
    }

    /**
     * Holds the entries of source, in its iteration order. The new object is mutable; a null key
     * or value in source is refused with NullPointerException.
     */
    public LazyEntryMap(final Map<K, V> source) {
        // Must be set before the putAll below, because GuardedMap.putAll calls checkMutable on
        // this object first.
        mutable = true;
        converter = new EntryConverter<K, V>() {
            public CacheEntry toEntry(K key, V value) {
                return new CacheEntry(key, value);
            }

            // The key and value are cast back to K and V; with erasure the cast checks nothing
            // here, so an entry of the wrong type fails only later, where a K or V is used.
            @SuppressWarnings("unchecked")
            public void putEntry(CacheEntry entry, Map<K, V> map) {
                map.put((K) entry.key, (V) entry.value);
            }

            public CacheEntry newEntry() {
                return new CacheEntry(null, null);
            }
        };
        // The source's entries are copied into a new LinkedHashMap, which keeps the source's
        // iteration order and does not follow later changes to source.
        map = new GuardedMap<K, V>(this, new LinkedHashMap<K, V>());
        map.putAll(source);
        // list stays null until asList or ensureList builds it.
        state = Mode.MAP;
    }

    /**
     * Marks this object as non-mutable; every later write through it fails.
     */
    public void makeImmutable() {
        // The flag is read by checkMutable, which GuardedMap and its views call before each write.
        mutable = false;
    }

    private CacheEntry toEntry(K key, V value) {
        return converter.toEntry(key, value);
    }

    /**
     * Builds a map from the entries in the list.
     *
     * @param list the list of existing entries
     * @return a map of the entries
     */

    private GuardedMap<K, V> buildMap(final List<CacheEntry> list) {
        // Entries go into a plain LinkedHashMap before it is wrapped, so building works even after
        // makeImmutable. A key repeated in the list keeps its first position but takes its last
        // value, e.g. [(a,1),(b,2),(a,3)] gives {a=3, b=2}.
        final Map<K, V> base = new LinkedHashMap<K, V>();
        for (CacheEntry entry : list) {
            putEntry(entry, base);
        }
        final GuardedMap<K, V> map = new GuardedMap<K, V>(this, base);
        return map;
    }

    /**
     * Makes one new CacheEntry per map entry, in the map's iteration order; it only reads through
     * the guarded entry set, so it works on an immutable object.
     */
    private List<CacheEntry> toList(final GuardedMap<K, V> extant) {
        final List<CacheEntry> list = new ArrayList<CacheEntry>();
        for (Map.Entry<K, V> entry : extant.entrySet()) {
            list.add(toEntry(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    private void putEntry(final CacheEntry entry, final Map<K, V> map) {
        converter.putEntry(entry, map);
    }

    /**
     * Gets a read-only view of the data map, building one if needed.
     *
     * @return an unmodifiable view of the map
     */

    public Map<K, V> asMap() {
        // Double-checked: the unlocked read skips the lock once a map exists, and the second check
        // under the lock stops two threads that both saw LIST from each building a map.
        if (state == Mode.LIST) {
            synchronized (this) {
                if (state == Mode.LIST) {
                    // map is assigned before the volatile write to state, so a thread that then
                    // reads BOTH also sees the new map.
                    map = buildMap(list);
                    state = Mode.BOTH;
                }
            }
        }
        // The wrapper refuses every write, so callers cannot change entries through this view
        // whatever the mutability flag says.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Gets a read-only interface to the entry list.
     *
     * @return the list of entries
     */

    List<CacheEntry> asList() {
        // The same double-checked pattern as asMap, here building the list from the map.
        if (state == Mode.MAP) {
            synchronized (this) {
                if (state == Mode.MAP) {
                    list = toList(map);
                    state = Mode.BOTH;
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Gets a mutable interface to the entry list, dropping any map if extant.
     *
     * @return the list of entries
     */

    List<CacheEntry> ensureList() {
        // From BOTH the list already holds the entries, so only the map is dropped; from MAP the
        // list is built first. Example: map {a=1, b=2} in MAP gives list [(a,1),(b,2)] and state
        // LIST, and the next asMap rebuilds the map from that list.
        if (state != Mode.LIST) {
            if (state == Mode.MAP) {
                list = toList(map);
            }
            // With the map gone, edits to the returned list cannot leave a stale map behind; asMap
            // rebuilds it from the list on demand.
            map = null;
            state = Mode.LIST;
        }
        return list;
    }

    /**
     * Returns a CacheEntry whose key and value are both null, made through the converter.
     */
    CacheEntry emptyEntry() {
        return converter.newEntry();
    }

    public boolean isMutable() {
        return mutable;
    }

    public boolean equals(final Object object) {
        // instanceof is false for null, so equals(null) returns false without building any map.
        if (!(object instanceof LazyEntryMap)) {
            return false;
        }
        final LazyEntryMap<K, V> that = (LazyEntryMap<K, V>) object;
        // Both sides go through asMap, so comparing may build a map on either object and move its
        // state to BOTH.
        return Hashing.equal(this.asMap(), that.asMap());
    }

    @Override
    public void checkMutable() {
        if (!isMutable()) {
            throw new UnsupportedOperationException();
        }
    }

    public int hashCode() {
        // Hashes the same asMap view that equals compares, and may likewise build the map.
        return Hashing.hash(asMap());
    }

    /**
     * Each write calls guard.checkMutable before reaching the delegate; reads go straight through,
     * and the key, value and entry views are wrapped so that writes through them are checked as
     * well.
     */
    private static class GuardedMap<K, V> implements Map<K, V> {

        private final Map<K, V> delegate;

        private final Mutability guard;

        GuardedMap(final Mutability guard, final Map<K, V> base) {
            this.guard = guard;
            delegate = base;
        }

        public void clear() {
            guard.checkMutable();
            delegate.clear();
        }

        @Override
        public boolean containsKey(final Object key) {
            return delegate.containsKey(key);
        }

        @Override
        public boolean containsValue(final Object value) {
            return delegate.containsValue(value);
        }

        @Override
        public Set<java.util.Map.Entry<K, V>> entrySet() {
            return new GuardedSet<Entry<K, V>>(guard, delegate.entrySet());
        }

        @Override
        public boolean equals(final Object object) {
            return delegate.equals(object);
        }

        @Override
        public V get(final Object key) {
            return delegate.get(key);
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        @Override
        public boolean isEmpty() {
            return delegate.isEmpty();
        }

        @Override
        public Set<K> keySet() {
            return new GuardedSet<K>(guard, delegate.keySet());
        }

        @Override
        public V put(final K key, final V value) {
            // The mutability check comes first, so on an immutable object a null key or value
            // never reaches the null checks.
            guard.checkMutable();
            Checks.checkNotNull(key);
            Checks.checkNotNull(value);
            return delegate.put(key, value);
        }

        @Override
        public void putAll(final Map<? extends K, ? extends V> map) {
            guard.checkMutable();
            // Every key and value of the argument is checked before delegate.putAll runs, so a
            // check that fails partway leaves the delegate unchanged.
            for (final K k : map.keySet()) {
                Checks.checkNotNull(k);
                Checks.checkNotNull(map.get(k));
            }
            delegate.putAll(map);
        }

        @Override
        public V remove(final Object key) {
            guard.checkMutable();
            return delegate.remove(key);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public String toString() {
            return delegate.toString();
        }

        @Override
        public Collection<V> values() {
            return new GuardedCollection<V>(guard, delegate.values());
        }

        /**
         * Wraps the map's values view; removals check the guard, and iterators come back wrapped
         * so Iterator.remove is checked too.
         */
        private static class GuardedCollection<E> implements Collection<E> {

            private final Collection<E> delegate;

            private final Mutability guard;

            GuardedCollection(final Mutability guard, final Collection<E> base) {
                this.guard = guard;
                delegate = base;
            }

            /**
             * Adding always throws, whatever the mutability flag; only the removal methods below
             * depend on it.
             */
            public boolean add(final E object) {
                throw new UnsupportedOperationException();
            }

            public boolean addAll(
                    final Collection<? extends E> collection) {
                throw new UnsupportedOperationException();
            }

            public void clear() {
                guard.checkMutable();
                delegate.clear();
            }

            public boolean contains(final Object object) {
                return delegate.contains(object);
            }

            public boolean containsAll(
                    final Collection<?> collection) {
                return delegate.containsAll(collection);
            }

            @Override
            public boolean equals(final Object object) {
                return delegate.equals(object);
            }

            @Override
            public int hashCode() {
                return delegate.hashCode();
            }

            public boolean isEmpty() {
                return delegate.isEmpty();
            }

            public Iterator<E> iterator() {
                return new GuardedIterator<E>(guard, delegate.iterator());
            }

            public boolean remove(final Object object) {
                guard.checkMutable();
                return delegate.remove(object);
            }

            public boolean removeAll(
                    final Collection<?> collection) {
                guard.checkMutable();
                return delegate.removeAll(collection);
            }

            public boolean retainAll(
                    final Collection<?> collection) {
                guard.checkMutable();
                return delegate.retainAll(collection);
            }

            public int size() {
                return delegate.size();
            }

            @Override
            public Object[] toArray() {
                return delegate.toArray();
            }

            @Override
            public <T> T[] toArray(final T[] array) {
                return delegate.toArray(array);
            }

            @Override
            public String toString() {
                return delegate.toString();
            }

        }

        /**
         * remove is the only method here that changes the backing collection, so it alone checks
         * the guard; next hands back the delegate's elements as they are.
         */
        private static class GuardedIterator<E> implements Iterator<E> {

            private final Iterator<E> delegate;

            private final Mutability guard;

            GuardedIterator(final Mutability guard, final Iterator<E> base) {
                this.guard = guard;
                delegate = base;
            }

            @Override
            public boolean equals(final Object object) {
                return delegate.equals(object);
            }

            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public int hashCode() {
                return delegate.hashCode();
            }

            public E next() {
                return delegate.next();
            }

            public void remove() {
                guard.checkMutable();
                delegate.remove();
            }

            @Override
            public String toString() {
                return delegate.toString();
            }

        }

        /**
         * Wraps the key and entry views; each write calls checkMutable before delegating, and
         * iterators come back wrapped so Iterator.remove is checked too.
         */
        private static class GuardedSet<E> implements Set<E> {

            private final Set<E> delegate;

            private final Mutability guard;

            GuardedSet(final Mutability guard, final Set<E> base) {
                this.guard = guard;
                delegate = base;
            }

            public boolean add(final E object) {
                guard.checkMutable();
                return delegate.add(object);
            }

            public boolean addAll(
                    final Collection<? extends E> collection) {
                guard.checkMutable();
                return delegate.addAll(collection);
            }

            public void clear() {
                guard.checkMutable();
                delegate.clear();
            }

            public boolean contains(final Object object) {
                return delegate.contains(object);
            }

            public boolean containsAll(
                    final Collection<?> collection) {
                return delegate.containsAll(collection);
            }

            @Override
            public boolean equals(final Object object) {
                return delegate.equals(object);
            }

            @Override
            public int hashCode() {
                return delegate.hashCode();
            }

            public boolean isEmpty() {
                return delegate.isEmpty();
            }

            public Iterator<E> iterator() {
                return new GuardedIterator<E>(guard, delegate.iterator());
            }

            public boolean remove(final Object object) {
                guard.checkMutable();
                return delegate.remove(object);
            }

            public boolean removeAll(
                    final Collection<?> collection) {
                guard.checkMutable();
                return delegate.removeAll(collection);
            }

            public boolean retainAll(
                    final Collection<?> collection) {
                guard.checkMutable();
                return delegate.retainAll(collection);
            }

            public int size() {
                return delegate.size();
            }

            @Override
            public Object[] toArray() {
                return delegate.toArray();
            }

            @Override
            public <T> T[] toArray(final T[] array) {
                return delegate.toArray(array);
            }

            @Override
            public String toString() {
                return delegate.toString();
            }

        }

    }


}
