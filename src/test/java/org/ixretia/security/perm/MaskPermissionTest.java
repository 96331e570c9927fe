package org.ixretia.security.perm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A permission implies one of its class on a target it names with actions it all holds. */
class MaskPermissionTest {

    @Test
    void impliesByTargetActionsAndClass() {
        assertTrue(new WSStatePermission("/a", 6).implies(new WSStatePermission("/a", 2)));
        assertFalse(new WSStatePermission("/a", 2).implies(new WSStatePermission("/a", 6)));
        assertFalse(new WSStatePermission("/a", 6).implies(new WSStatePermission("/b", 2)));
        assertTrue(new WSStatePermission("*", 1).implies(new WSStatePermission("/b", 1)));
        assertFalse(new WSStatePermission("*", 1).implies(new WSConfigPermission("/b", 1)));
    }
}
