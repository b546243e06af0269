/*
 * Checks the two GATT name tables: lookup matches a UUID string in any letter case and falls back
 * to the given default for unknown UUIDs, each table names every UUID it declares, and the two
 * tables share exactly one UUID.
 */
package com.torsatia.android.findsterduo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributes;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class GattAttributesTest {

    /**
     * Reads every public UUID field, inherited ones included, as a static value. The set drops
     * duplicates, so the sizes asserted below count distinct UUIDs.
     */
    private static Set<UUID> uuids(Class<?> attributes) throws IllegalAccessException {
        Set<UUID> set = new HashSet<>();
        for (Field field : attributes.getFields()) {
            if (field.getType() == UUID.class) set.add((UUID) field.get(null));
        }
        return set;
    }

    @Test
    public void namesAreFoundByUuidInAnyCase() {
        assertEquals("Comm Write", GattAttributes.lookup(GattAttributes.UUID_COMM_WRITE.toString(), "?"));
        assertEquals("Bridge Data", GattAttributesTrinity.lookup(GattAttributesTrinity.UUID_BRIDGE_DATA.toString().toUpperCase(Locale.US), "?"));
        assertEquals("Serial Number", GattAttributesTrinity.lookup("00002A25-0000-1000-8000-00805F9B34FB", "?"));
        // A UUID known only to the Trinity table is not found in the other table, so the default
        // comes back.
        assertEquals("?", GattAttributes.lookup(GattAttributesTrinity.GNSS_DATA.toString(), "?"));
        assertEquals("x", GattAttributesTrinity.lookup(UUID.randomUUID().toString(), "x"));
    }

    @Test
    public void everyUuidHasANameAndTheSetsStayApart() throws IllegalAccessException {
        Set<UUID> v1 = uuids(GattAttributes.class);
        Set<UUID> trinity = uuids(GattAttributesTrinity.class);
        assertEquals(10, v1.size());
        assertEquals(21, trinity.size());
        for (UUID uuid : v1) assertNotNull(GattAttributes.lookup(uuid.toString(), null));
        for (UUID uuid : trinity) {
            assertNotNull(GattAttributesTrinity.lookup(uuid.toString(), null));
            assertFalse(uuid.toString().contains("fe59"));
        }
        // retainAll leaves the intersection of the two sets. Exactly one UUID, the client
        // characteristic configuration descriptor, may be in both.
        v1.retainAll(trinity);
        assertEquals(1, v1.size());
        assertTrue(v1.contains(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
    }
}
