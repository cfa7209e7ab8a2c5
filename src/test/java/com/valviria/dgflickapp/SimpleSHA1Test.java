/*
 * Checks that SimpleSHA1.SHA1 returns a 40-character lowercase hex digest, both for a plain ASCII
 * string and for one containing a surrogate-pair character.
 */
package com.valviria.dgflickapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleSHA1Test {

    @Test
    public void hashesAsLowercaseHexWithUnencodableCharactersAsQuestionMarks() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SimpleSHA1.SHA1("abc"));
        assertEquals("140f5165095534d80b44bbc5c1ee570fb7af2755", SimpleSHA1.SHA1("a\uD83D\uDE00"));
    }
}
