// Stand-in for the host platform's type: formats values as a user's format object says.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

public class FormatFactory {
    /** The stand-in formats currencies only. */
    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    /** A currency: the symbol, grouped digits and the fraction digits, e.g. "¥1,234.50". */
    public Format getFormat(FormatObject formatObject) {
        CurrencyFormat currency = formatObject.getCurrencyFormat();
        StringBuilder pattern = new StringBuilder("'" + currency.getCurrencySymbols().replace("'", "''") + "'#,##0");
        if (currency.getMinimumFractionDigits() > 0) {
            pattern.append('.');
            for (int i = 0; i < currency.getMinimumFractionDigits(); i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
    }
}
