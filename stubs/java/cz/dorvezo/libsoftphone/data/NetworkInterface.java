// Stand-in for the softphone engine SDK (not the maker's code): a network interface the engine may use.
package cz.dorvezo.libsoftphone.data;

public class NetworkInterface {
    public String name;
}
