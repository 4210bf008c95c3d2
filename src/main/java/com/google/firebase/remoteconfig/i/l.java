package com.google.firebase.remoteconfig.i;

import b.a.c.q;

import java.io.IOException;

public final class l extends b.a.c.i<l, l.a_2> implements m {
    private static volatile q<l> i_3;
    private static final l h = new l();
    /**
     * Presence bits: 1 marks e as read, 2 marks f, 4 marks g. j(), h() and i() test these bits.
     */
    private int d;
    private int e;
    private long f;
    private String g = "";

    static {
        h.e();
    }

    private l() {
    }

    public static q<l> l() {
        return h.c();
    }

    @Override
    protected final Object a(b.a.c.i.j method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new l();
            case IS_INITIALIZED:
                return h;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new a_2();
            case VISIT: {
                b.a.c.i.k visitor = (b.a.c.i.k) arg0;
                l other = (l) arg1;
                this.e = visitor.a(j(), this.e, other.j(), other.e);
                f = visitor.a(h(), f, other.h(), other.f);
                g = visitor.a(i(), g, other.i(), other.g);
                if (visitor == b.a.c.i.i_2.a) {
                    // Presence bits are OR-ed in only for this visitor, so a field set in either
                    // message stays marked present after the merge.
                    d |= other.d;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                b.a.c.e_2 input = (b.a.c.e_2) arg0;
                b.a.c.g extensionRegistry = (b.a.c.g) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // tags: 8 = varint field 1, 17 = fixed64 field 2, 26 = length-delimited field 3
                        int tag = input.q();
                        // A zero tag ends the loop, and so does any tag for which a(tag, input)
                        // returns false.
                        if (tag != 0) {
                            if (tag == 8) {
                                d |= 1;
                                this.e = input.g();
                                continue;
                            }
                            if (tag == 17) {
                                d |= 2;
                                f = input.f();
                                continue;
                            }
                            if (tag == 26) {
                                String value = input.o();
                                // The bit is set only after the string read succeeds, so a failed
                                // read leaves bit 4 clear.
                                d |= 4;
                                g = value;
                                continue;
                            }
                            if (a(tag, input)) {
                                continue;
                            }
                        }
                        done = true;
                    } catch (b.a.c.k ex) {
                        // Both failures carry this partly filled message and leave as an unchecked
                        // RuntimeException, because a() declares no checked exceptions.
                        ex.a(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        String message = ex.getMessage();
                        b.a.c.k wrapped = new b.a.c.k(message);
                        wrapped.a(this);
                        throw new RuntimeException(wrapped);
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking on a volatile field builds the parser at most once and
                // lets readers without the lock see it fully built.
                if (i_3 == null) {
                    synchronized (l.class) {
                        if (i_3 == null) {
                            i_3 = new b.a.c.i.c_2<>(h);
                        }
                    }
                }
                return i_3;
            default:
                throw new UnsupportedOperationException();
        }
        // MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE both break out to here and return the shared
        // instance h.
        return h;
    }

    public boolean h() {
        return (d & 2) == 2;
    }

    public boolean i() {
        return (d & 4) == 4;
    }

    public boolean j() {
        return (d & 1) == 1;
    }

    public static final class a_2 extends b.a.c.i.b_2<l, a_2> implements m {
        private a_2() {
            super(l.h);
        }
    }
}
