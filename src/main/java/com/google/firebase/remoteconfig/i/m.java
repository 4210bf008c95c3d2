package com.google.firebase.remoteconfig.i;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Type implemented by both l and its Builder.
 */
public interface m extends MessageLiteOrBuilder {
}
