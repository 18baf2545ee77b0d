/*
 * Maps long keys to non-null objects with chained buckets, keeping the full 64-bit key in each
 * entry for exact matching while the bucket comes from hash, which folds the high 32 bits into the
 * low ones. Growth to 2n+1 at capacity times load factor, synchronization and bucket-order
 * enumeration follow the same scheme as IntHashtable, except that keys are returned boxed as Long.
 */
package tridium.nre.util;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;

// A special purpose hashtable keyed by long values
//
public class LongHashtable
{
    // Return the objects in this table
    public Enumeration elements()
    {
        return new Enumerator(false);
    }

    // return the keys in this table
    public synchronized Enumeration keys()
    {
        return new Enumerator(true);
    }

    // Return the number of objects in this table
    public int size()
    {
        return count;
    }

    // Return true if this table is empty
    public boolean isEmpty()
    {
        return count == 0;
    }

    // Look up an object by key
    public synchronized Object get(long key)
    {
        long h = hash(key);
        Entry tab[] = table;
        // h is hash's int widened to long; casting back restores it before the sign bit is masked.
        int index = (((int)h) & 0x7FFFFFFF) % tab.length;
        // Buckets come from the folded hash but entries match on the full key, so 0 and
        // 0x100000001, which fold alike, share a bucket yet stay distinct.
        for (Entry e = tab[index] ; e != null ; e = e.next)
            if (e.hash == key)
                return e.value;
        return null;
    }

    private final void rehash()
    {
        int oldCapacity = table.length;
        Entry oldMap[] = table;

        int newCapacity = oldCapacity * 2 + 1;
        Entry newMap[] = new Entry[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newMap;

        for (int i = oldCapacity ; i-- > 0 ;)
        {
            for (Entry old = oldMap[i]; old != null; )
            {
                Entry e = old;
                old = old.next;

                // The bucket hash is recomputed from the stored key, since entries keep only the
                // key.
                int index = (hash(e.hash) & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    // Insert a new object
    public synchronized Object put(long h, Object value)
    {
        // Make sure the value is not null
        if (value == null)
        {
            throw new NullPointerException();
        }

        // Makes sure the key is not already in the hashtable.
        Entry tab[] = table;
        int index = (hash(h) & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index] ; e != null ; e = e.next)
        {
            if (e.hash == h)
            {
                // An existing key has its value replaced and the old one returned, leaving count
                // unchanged.
                Object old = e.value;
                e.value = value;
                return old;
            }
        }

        // With defaults the threshold is 23, so the 24th distinct key triggers rehash before
        // insertion into the grown table.
        if (count >= threshold)
        {
            rehash();
            return put(h, value);
        }

        // Creates the new entry.
        Entry e = new Entry();
        e.hash = h;
        e.value = value;
        e.next = tab[index];
        tab[index] = e;
        count++;
        return null;
    }

    // Remove the object by key
    public synchronized Object remove(long key)
    {
        Entry tab[] = table;
        int index = (hash(key) & 0x7FFFFFFF) % tab.length;
        Entry e = tab[index];
        for (Entry prev = null ; e != null ; prev = e, e = e.next)
        {
            if (e.hash == key)
            {
                if (prev != null)
                {
                    prev.next = e.next;
                }
                else
                {
                    // Removing a chain's head re-points the bucket to the next entry.
                    tab[index] = e.next;
                }

                count--;
                return e.value;
            }
        }
        return null;
    }

    // Clear our the hashtable
    public synchronized void clear()
    {
        Entry tab[] = table;
        // Clearing keeps the current capacity.
        for (int index = tab.length; --index >= 0; )
            tab[index] = null;
        count = 0;
    }

    // Copy in the values
    public synchronized void copyInto(Object anArray[])
    {
        // anArray needs room for size() values, copied in bucket order until count are placed.
        int i = 0;
        for (int index = 0; index < table.length; index++)
        {
            Entry tab[] = table;
            Entry e = tab[index];
            while ((e != null) && (i < count))
            {
                anArray[i++] = e.value;
                e = e.next;
            }
        }
    }

    // Print the values to the given writer
    public void dump(PrintWriter out)
    {
        Entry tab[] = table;
        for (int index = 0; index < tab.length; index++)
        {
            Entry e = tab[index];
            while (e != null)
            {
                out.println(e.value);
                e = e.next;
            }
        }
    }

    // Get a hash val
    private final int hash(long val)
    {
        // XORs the high half into the low half before truncating: 0x100000005 gives 1^5 = 4, so
        // bits above 31 still affect the bucket.
        return (int)(val ^ (val >> 32));
    }

    // Enumerate the contents of this hashtable
    public class Enumerator implements Enumeration
    {
        /**
         * Walks buckets from the highest index down; entry holds the next item, index the next
         * bucket to scan.
         */
        public boolean hasMoreElements()
        {
            if (entry != null)
            {
                return true;
            }
            while (index-- > 0)
            {
                if ((entry = table[index]) != null)
                {
                    return true;
                }
            }
            return false;
        }

        public Object nextElement()
        {
            if (entry == null)
                while ((index-- > 0) && ((entry = table[index]) == null));
            if (entry != null)
            {
                Entry e = entry;
                entry = e.next;
                // Keys are returned boxed as Long.
                return keys ? new Long(e.hash) : e.value;
            }
            throw new NoSuchElementException("LongHashtable");
        }

        public Enumerator(boolean keys)
        {
            this.keys = keys;
        }

        private boolean       keys;
        private int           index   = table.length;
        private Entry         entry;
    }

    public LongHashtable()
    {
        this(31, 0.75f);
    }

    public LongHashtable(int initialCapacity)
    {
        this(initialCapacity, 0.75f);
    }

    public LongHashtable(int initialCapacity, float loadFactor)
    {
        // E.g. capacity 10 with factor 0.75 gives threshold 7.
        if ((initialCapacity <= 0) || (loadFactor <= 0.0))
        {
            throw new IllegalArgumentException();
        }
        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);
    }

    private float loadFactor;
    private Entry table[];
    private int count;
    private int threshold;

    static class Entry
    {
        /**
         * Holds the full long key, from which hash recomputes the bucket.
         */
        long hash;
        Object value;
        Entry next;
    }
}
