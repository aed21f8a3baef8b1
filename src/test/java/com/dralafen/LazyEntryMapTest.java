/*
 * Checks LazyEntryMap, which holds its entries either as a map or as a list of CacheEntry.
 * Conversion between the two forms keeps LinkedHashMap insertion order. Equality and hash code
 * follow the map form, whichever form each side holds. After makeImmutable, checkMutable throws,
 * and a null value is refused at construction.
 */
package com.dralafen;

import org.junit.Test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class LazyEntryMapTest {

    private static Map<String, Integer> source() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        return map;
    }

    @Test
    public void convertsBetweenListAndMapForms() {
        LazyEntryMap<String, Integer> entries = new LazyEntryMap<>(source());
        List<CacheEntry> list = entries.asList();
        assertEquals(2, list.size());
        assertEquals("a", list.get(0).key);
        assertEquals(2, list.get(1).value);

        // An entry added through the list returned by ensureList must afterwards appear in asMap,
        // which then holds three keys.
        CacheEntry added = entries.emptyEntry();
        added.key = "c";
        added.value = 3;
        entries.ensureList().add(added);
        assertEquals(Integer.valueOf(3), entries.asMap().get("c"));
        assertEquals(3, entries.asMap().size());
    }

    @Test
    public void comparesAndHashesByTheMapForm() {
        LazyEntryMap<String, Integer> listForm = new LazyEntryMap<>(source());
        // ensureList puts one side into its list form, so the comparison is made across the two
        // forms.
        listForm.ensureList();
        LazyEntryMap<String, Integer> mapForm = new LazyEntryMap<>(source());
        assertEquals(listForm, mapForm);
        assertEquals(listForm.hashCode(), mapForm.hashCode());
    }

    @Test
    public void refusesWritesOnceImmutableAndNulls() {
        LazyEntryMap<String, Integer> entries = new LazyEntryMap<>(source());
        entries.makeImmutable();
        assertFalse(entries.isMutable());
        assertThrows(UnsupportedOperationException.class, entries::checkMutable);
        assertThrows(NullPointerException.class,
                () -> new LazyEntryMap<>(Collections.singletonMap("k", (Integer) null)));
    }
}
