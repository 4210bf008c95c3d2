/*
 * Holds one protobuf-lite message with three optional fields: an int32 in field 1 (e), a fixed64
 * in field 2 (f) and a UTF-8 string in field 3 (g). Each field has one presence bit in bitField0_.
 * The lite runtime drives the message through dynamicMethod: parsing fills fields and sets bits,
 * and merging copies the fields set in another message. writeTo and getSerializedSize emit or
 * measure only the fields whose bit is set. One frozen DEFAULT_INSTANCE backs the parser and every
 * Builder.
 */
package com.google.firebase.remoteconfig.i;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class l extends GeneratedMessageLite<l, l.Builder> implements m {
    /**
     * Created lazily under the class lock in GET_PARSER; volatile so that the double-checked read
     * sees a fully built parser.
     */
    private static volatile Parser<l> PARSER;
    private static final l DEFAULT_INSTANCE = new l();
    /**
     * Presence bits are 1 for e, 2 for f and 4 for g, tested by j(), h() and i() in that order.
     * For example, after parsing only fields 1 and 3 it holds 5.
     */
    private int bitField0_;
    private int e;
    private long f;
    private String g = "";

    static {
        // Frozen at class load, so code that obtains the shared default cannot change it.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private l() {
    }

    public static Parser<l> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new l();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                l other = (l) arg1;
                // The visitor receives each field's presence bit from both messages; when merging,
                // a field set in other replaces the value here.
                this.e = visitor.visitInt(j(), this.e, other.j(), other.e);
                f = visitor.visitLong(h(), f, other.h(), other.f);
                g = visitor.visitString(i(), g, other.i(), other.g);
                // Only a merge joins the presence bits; other visitors leave them as they are.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // tags: 8 = varint field 1, 17 = fixed64 field 2, 26 = length-delimited field 3
                        int tag = input.readTag();
                        // A zero tag ends the loop, and so does any tag for which parseUnknownField
                        // returns false.
                        if (tag != 0) {
                            if (tag == 8) {
                                bitField0_ |= 1;
                                this.e = input.readInt32();
                                continue;
                            }
                            if (tag == 17) {
                                bitField0_ |= 2;
                                f = input.readFixed64();
                                continue;
                            }
                            if (tag == 26) {
                                // The string is read before its bit is set, so invalid UTF-8
                                // throws with field 3 still unmarked.
                                String value = input.readStringRequireUtf8();
                                bitField0_ |= 4;
                                g = value;
                                continue;
                            }
                            // Unknown tags are kept in unknownFields so that writeTo can emit them
                            // again; a false result ends parsing.
                            if (parseUnknownField(tag, input)) {
                                continue;
                            }
                        }
                        done = true;
                    } catch (InvalidProtocolBufferException ex) {
                        // Both failures carry this partly filled message and leave as an unchecked
                        // RuntimeException, because dynamicMethod declares no checked exceptions.
                        ex.setUnfinishedMessage(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        String message = ex.getMessage();
                        InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(message);
                        wrapped.setUnfinishedMessage(this);
                        throw new RuntimeException(wrapped);
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (l.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
        // MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE both break out to here and return the shared
        // instance DEFAULT_INSTANCE.
        return DEFAULT_INSTANCE;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in field-number order and only when their presence bit is set. A
        // message with no bits set writes only its unknown fields.
        if (j()) {
            output.writeInt32(1, e);
        }
        if (h()) {
            output.writeFixed64(2, f);
        }
        if (i()) {
            output.writeString(3, g);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed; once computed, the size is cached in
        // memoizedSerializedSize. Example: e = 5, f set and g = "abc" give 2 (tag plus a one-byte
        // varint) + 9 (tag plus 8 bytes) + 5 (tag, length and 3 bytes) = 16, plus any unknown
        // fields.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (j()) {
            size += CodedOutputStream.computeInt32Size(1, e);
        }
        if (h()) {
            size += CodedOutputStream.computeFixed64Size(2, f);
        }
        if (i()) {
            size += CodedOutputStream.computeStringSize(3, g);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    public boolean h() {
        return (bitField0_ & 2) == 2;
    }

    public boolean i() {
        return (bitField0_ & 4) == 4;
    }

    public boolean j() {
        return (bitField0_ & 1) == 1;
    }

    /**
     * Starts from DEFAULT_INSTANCE and is obtained through the NEW_BUILDER case. It declares no
     * setters of its own, so its fields come only from what the base builder offers, such as
     * merging.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<l, Builder> implements m {
        private Builder() {
            super(l.DEFAULT_INSTANCE);
        }
    }
}
