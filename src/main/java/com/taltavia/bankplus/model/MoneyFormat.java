package com.taltavia.bankplus.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Формат представления денежной суммы в строковом виде
 */
public class MoneyFormat implements Serializable {
    /**
     * A zero char means no explicit separator. The default-locale symbol is kept, and for grouping
     * the pattern gets no grouping.
     */
    private static final char NO_SEPARATOR = 0;
    private static final boolean SHOW_CENTS = true;
    private static final boolean ROUND_CENTS = false;

    // Сумма, разделенная пробелами в качестве разделителя разрядов, с разделенной дефисами частью после запятой
    public static final MoneyFormat DASHED_SPACED = new MoneyFormat('-', ' ', SHOW_CENTS);

    // Сумма с точкой для разделения дробной части, без разделителей для разрядов, с двумя знаками в дробной части
    public static final MoneyFormat DOTTED = new MoneyFormat('.', NO_SEPARATOR, SHOW_CENTS);

    // Сумма, разделенная пробелами в качестве разделителя разрядов, без дробной части (округлена до целых)
    public static final MoneyFormat ROUNDED_SPACED = new MoneyFormat(NO_SEPARATOR, ' ', ROUND_CENTS);

    // Символ для разделения дробной части
    private final char decimalSeparator;

    // Символ для разделения групп цифр (разрядов)
    private final char groupingSeparator;

    // Признак формата - выводить часть после запятой или нет
    private final boolean showCents;

    // Признак формата - выводить знак суммы или нет
    private final boolean showSign;

    public MoneyFormat(char decimalSeparator, char groupingSeparator, boolean showCents) {
        this(decimalSeparator, groupingSeparator, showCents, false);
    }

    public MoneyFormat(char decimalSeparator, char groupingSeparator, boolean showCents, boolean showSign) {
        this.decimalSeparator = decimalSeparator;
        this.groupingSeparator = groupingSeparator;
        this.showCents = showCents;
        this.showSign = showSign;
    }

    public String format(Money money) {
        DecimalFormat decimalFormat = getDecimalFormat();
        return decimalFormat.format(money.toBigDecimal());
    }

    /**
     * A new DecimalFormat is built on each call because DecimalFormat is not thread-safe and the
     * shared constants may be used concurrently.
     */
    private DecimalFormat getDecimalFormat() {
        DecimalFormat decimalFormat = new DecimalFormat(getFormatPattern());
        decimalFormat.setDecimalFormatSymbols(getDecimalFormatSymbols());
        return decimalFormat;
    }

    private DecimalFormatSymbols getDecimalFormatSymbols() {
        // The symbols start from the default locale, and only non-zero separators override them.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (decimalSeparator != NO_SEPARATOR) {
            symbols.setDecimalSeparator(decimalSeparator);
        }

        if (groupingSeparator != NO_SEPARATOR) {
            symbols.setGroupingSeparator(groupingSeparator);
        }
        return symbols;
    }

    /**
     * DASHED_SPACED builds "#,##0.00", so 1234567.5 prints as "1 234 567-50". ROUNDED_SPACED
     * builds "#,##0" and prints "1 234 568", since DecimalFormat rounds half-even.
     */
    private String getFormatPattern() {
        String pattern = "0";
        if (showCents) {
            pattern += ".00";
        }
        if (groupingSeparator != NO_SEPARATOR) {
            pattern = "#,##" + pattern;
        }

        if (showSign) {
            // Separate positive and negative subpatterns put "+" before positive values and zero.
            pattern = "+" + pattern + ";-" + pattern;
        }

        return pattern;
    }

    /**
     * Parsing uses Double.parseDouble, so only '.' is accepted as the decimal separator, not this
     * format's own symbols. Precision is limited to double, and null input throws.
     */
    public Money parse(String value) throws NumberFormatException {
        return new Money(Double.parseDouble(value));
    }

    public String toString() {
        return "MoneyFormat{" +
                "decimalSeparator=" + decimalSeparator +
                ", groupingSeparator=" + groupingSeparator +
                ", showCents=" + showCents +
                ", showSign=" + showSign +
                '}';
    }
}
