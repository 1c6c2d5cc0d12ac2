// Stand-in for the softphone engine SDK (not the maker's code): the kind of network the device is on.
package cz.dorvezo.libsoftphone.data;

public enum Network {
    None, WiFi, Mobile
}
