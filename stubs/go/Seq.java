// Stand-in for go.Seq, the Java support class that gomobile generates beside its bindings, which
// is not at hand here. It holds only the members that com.bralarel.mobile calls. The real class
// loads the Go library and counts references across the boundary; this one loads nothing, and
// the Go side behind com.bralarel.mobile's native methods is the Robolectric stand-in in
// stubs/robolectric.
package go;

public final class Seq {
    private Seq() {
    }

    /** A Java object that stands for an object on the Go side, known there by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Called by each bound package before its first native call. */
    public static void touch() {
    }

    /** Takes a Go reference for an object handed across; nothing is held here. */
    public static void incGoRef(int refnum, Object object) {
    }

    /** Ties a Go object's lifetime to its Java proxy; nothing is held here. */
    public static void trackGoRef(int refnum, Object object) {
    }
}
