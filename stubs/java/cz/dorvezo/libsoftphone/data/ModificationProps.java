// Stand-in for the softphone engine SDK (not the maker's code): the priority of whoever last set an account value
// (0 = the user, higher = a provisioning that the user may not override).
package cz.dorvezo.libsoftphone.data;

public class ModificationProps {
    public int priority;

    public boolean ge(ModificationProps other) {
        return priority >= other.priority;
    }
}
