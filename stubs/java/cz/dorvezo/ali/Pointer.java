// Stand-in for the softphone engine SDK's support layer (not the maker's code): the base of objects
// that have a native counterpart in the engine.
package cz.dorvezo.ali;

public class Pointer {
    protected Pointer() {
    }

    /** The native engine attaches the calling thread here; the stand-in engine needs nothing. */
    protected void changeThread() {
    }
}
