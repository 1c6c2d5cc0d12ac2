package cz.dorvezo.data.call;

/**
 * A number to call, as a quick dial entry holds it.
 */
public class QuickdialCallEntry {
    public final String number;

    private QuickdialCallEntry(String number) {
        this.number = number;
    }

    public static QuickdialCallEntry createFromNumber(String number) {
        return new QuickdialCallEntry(number);
    }
}
