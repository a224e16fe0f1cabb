package com.belronor.wtinsight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayListEx<E> extends ArrayList<E> {

    public ArrayListEx(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * The same reference is stored size times; a negative size throws from the ArrayList
     * constructor.
     */
    public ArrayListEx(int size, E t) {
        super(size);
        for (int x = 0; x < size; x++) {
            add(t);
        }
    }


    /**
     * Starts empty and fills through the final addAll, so no subclass override runs during
     * construction.
     */
    @SafeVarargs
    public ArrayListEx(E... initialElements) {
        addAll(initialElements);
    }

    @SafeVarargs
    public final void addAll(E... values) {
        ensureCapacity(size() + values.length);
        for (E value : values) {
            add(value);
        }
    }

    public ArrayListEx(Collection<? extends E> c) {
        super(c);
    }

    /**
     * E here is the method's own type parameter, not the list's; the cast is unchecked, so a
     * mismatched type fails at the caller's assignment.
     */
    public <E> E get(int index, E def) {
        if( (index >= 0) && (index < size()) )
            return (E)get(index);
        return def;
    }

    public <E> E first(E def) {
        if (isEmpty())
            return def;
        else
            return (E)get(0);

    }

    public <E> E last(E def) {
        if (isEmpty())
            return def;
        else
            return (E)get(size()-1);
    }

    /**
     * Unlike first(def), this throws IndexOutOfBoundsException on an empty list.
     */
    public <E> E first() {
        return (E)get(0);
    }

    public <E> E last() {
        return (E)get(size()-1);
    }

    public static <E,D> D first(ArrayList<E> list, D def) {
        if ((list == null) || list.isEmpty())
            return def;

        return (D) list.get(0);

    }

    /**
     * Reads either a float or a Float as a float, returning the default for a missing or null entry
     * @param list List to read from
     * @param i Index of the entry
     * @param def Default value
     * @return The entry as a float, or the default
     */
    public static <E extends Number> float getFloat(ArrayList<E> list, int i, float def) {
        if( (list == null) ||  (i < 0) || (i >= list.size()) || (list.get(i) == null))
            return def;

        return list.get(i).floatValue();
    }

    /**
     * A null entry also yields def, so a stored null cannot be told apart from a missing index.
     */
    public static <E> E get(ArrayList<E> list, int i, E def) {
        if( (list == null) ||  (i < 0) || (i >= list.size()) || (list.get(i) == null))
            return def;

        return (E) list.get(i);
    }

    public static <E,D> D last(ArrayList<E> list, D def) {
        if ((list == null) || list.isEmpty())
            return def;

        return (D) list.get(list.size()-1);
    }

    public static <E> int size(ArrayList<E> list, int def) {
        if ( list == null )
            return def;

        return list.size();
    }

    /**
     * @param a First list to compare
     * @param b Second list to compare
     * @return The equality of the lists
     */
    public static <E> boolean equals(final List<E> a, final List<E> b) {
        // List.equals compares element by element in order, so the same items in another order are
        // unequal.
        if(a == b) // shortcut, this will also cover the case a == null && b == null and the same list evaluation
            return true;
        else if(a == null || b == null) // result is false if any is null at this point
            return false;
        return a.equals(b);
    }

    /**
     * Keeps the first occurrence of each element in its original order and matches by equals. Each
     * contains call is a linear scan, so the cost grows quadratically. A null list throws.
     */
    public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list)
    {
        ArrayList<T> newList = new ArrayList<>();
        for (T element : list)
        {
            if (!newList.contains(element))
            {
                newList.add(element);
            }
        }
        return newList;
    }
}
