package com.google.firebase.remoteconfig.i;

import b.a.c.o;

/**
 * Type implemented by both l and its builder a_2.
 */
public interface m extends o {
}
