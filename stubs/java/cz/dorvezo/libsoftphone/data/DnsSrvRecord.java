// Stand-in for the softphone engine SDK (not the maker's code): one answer of a DNS SRV query.
package cz.dorvezo.libsoftphone.data;

public class DnsSrvRecord {
    public String target;
    public int port;
}
