// Stand-in for the host platform's type: a user's currency format: symbol and fraction digits.
package kd.bos.entity.format;

public class CurrencyFormat {
    private String currencySymbols = "";
    private int minimumFractionDigits = 2;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
