// Stand-in for the host platform's type: a user's formats.
package kd.bos.entity.format;

public class FormatObject {
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
