// Stand-in for the softphone engine SDK (not the maker's code): where call audio is played.
package cz.dorvezo.libsoftphone.data;

public enum AudioRoute {
    Receiver, Speaker
}
