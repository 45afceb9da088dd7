/*
 * Checks that a TrackingId built from a source, a UUID, name:value pairs and sequence numbers
 * prints as underscore-joined text and parses back to an equal object with an equal hash. It also
 * checks that malformed text is refused.
 */
package com.cisco.collab.tracking4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TrackingIdTest {

    private static final String UUID_TEXT = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    void builtIdRoundTripsThroughItsText() {
        final TrackingId id = TrackingId.builder()
                .source("token4j")
                .uuid(UUID.fromString(UUID_TEXT))
                .nvpairs(Arrays.asList(new AbstractMap.SimpleEntry<>("user", "bob"),
                        new AbstractMap.SimpleEntry<>("org", "acme")))
                .sequences(Arrays.asList(3, 7))
                .build();

        // Pairs print in list order as name:value and come before the sequence numbers.
        assertEquals("token4j_" + UUID_TEXT + "_user:bob_org:acme_3_7", id.toString());
        final TrackingId parsed = TrackingId.from(id.toString()).build();
        assertEquals(id, parsed);
        assertEquals(id.hashCode(), parsed.hashCode());
        assertEquals(Arrays.asList(3, 7), parsed.getSequences());
        // An id with only a source and a UUID parses to an empty pair list rather than null.
        assertEquals(Collections.emptyList(), TrackingId.from("src_" + UUID_TEXT).build().getNvPairs());
    }

    @Test
    void malformedIdsAreRefused() {
        // The cases are: no UUID, a non-UUID, a UUID whose first group has seven digits, a pair
        // with two colons, a last part that is neither a pair nor a number, and null.
        for (final String malformed : new String[] {
                "token4j", "token4j_not-a-uuid", "token4j_" + UUID_TEXT.replace("0f8fad5b", "f8fad5b"),
                "token4j_" + UUID_TEXT + "_a:b:c", "token4j_" + UUID_TEXT + "_a:b_x", null}) {
            // Passing the input as the message shows which case failed.
            assertThrows(IllegalArgumentException.class, () -> TrackingId.from(malformed), malformed);
        }
    }
}
