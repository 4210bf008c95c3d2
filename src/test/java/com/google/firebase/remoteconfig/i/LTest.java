/*
 * A unit test that writes protobuf messages with CodedOutputStream, parses them through
 * l.parser(), and checks three things: the boolean results of j, h and i, the re-serialized bytes,
 * and failure on truncated input. Each case builds its bytes through the message helper, so field
 * numbers and wire types are chosen explicitly.
 */
package com.google.firebase.remoteconfig.i;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The parser of l and the presence of its fields 1 (int32), 2 (fixed64) and 3 (string). */
public class LTest {

    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    /**
     * Runs the given writes against a fresh stream. The flush is needed because CodedOutputStream
     * buffers, and the array would otherwise come back short.
     */
    private static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void parserReportsWhichFieldsWerePresent() throws Exception {
        // Writes fields 1, 3 and 9 and leaves out field 2. The expected bytes below require field
        // 9 to survive parsing.
        byte[] input = message(out -> {
            out.writeInt32(1, -7);
            out.writeUInt64(9, 123456789L);
            out.writeString(3, "déjà");
        });
        l parsed = l.parser().parseFrom(input);
        assertTrue(parsed.j());
        assertFalse(parsed.h());
        assertTrue(parsed.i());
        // The same values in a different order: field 9 must come back after field 3, so
        // re-serialization writes the retained field 9 last.
        assertArrayEquals(message(out -> {
            out.writeInt32(1, -7);
            out.writeString(3, "déjà");
            out.writeUInt64(9, 123456789L);
        }), parsed.toByteArray());

        // Long.MIN_VALUE uses all 64 bits, so the byte-for-byte round trip shows nothing is lost.
        byte[] onlyFixed64 = message(out -> out.writeFixed64(2, Long.MIN_VALUE));
        parsed = l.parser().parseFrom(onlyFixed64);
        assertFalse(parsed.j());
        assertTrue(parsed.h());
        assertFalse(parsed.i());
        assertArrayEquals(onlyFixed64, parsed.toByteArray());

        // Empty input parses as a valid message and serializes to zero bytes.
        parsed = l.parser().parseFrom(new byte[0]);
        assertFalse(parsed.j() || parsed.h() || parsed.i());
        assertEquals(0, parsed.getSerializedSize());

        // 123456789 takes a four-byte varint after its tag, so dropping the last two bytes leaves
        // that varint unfinished.
        assertThrows(InvalidProtocolBufferException.class,
                () -> l.parser().parseFrom(Arrays.copyOf(input, input.length - 2)));
    }
}
