package com.google.firebase.remoteconfig.i;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Type implemented by both l and its builder a_2.
 */
public interface m extends MessageLiteOrBuilder {
}
