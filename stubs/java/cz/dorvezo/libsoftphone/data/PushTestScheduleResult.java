// Stand-in for the softphone engine SDK (not the maker's code): the outcome of asking for a push test.
package cz.dorvezo.libsoftphone.data;

public enum PushTestScheduleResult {
    Success, PushDisabled, NotRegistered
}
