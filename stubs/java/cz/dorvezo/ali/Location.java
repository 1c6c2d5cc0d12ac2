// Stand-in for the softphone engine SDK's support layer (not the maker's code): the place in the
// code that a log line comes from.
package cz.dorvezo.ali;

public class Location {
    private final StackTraceElement mCaller = new Throwable().getStackTrace()[1];

    @Override
    public String toString() {
        return mCaller.getClassName() + ":" + mCaller.getLineNumber();
    }
}
