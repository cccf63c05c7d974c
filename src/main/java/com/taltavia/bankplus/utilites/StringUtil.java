package com.taltavia.bankplus.utilites;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Строковые утилиты: числа в русском виде, переводы строк, XML.
 */
public class StringUtil {

    /**
     * Число из строки: пробелы убираются, запятая считается десятичным разделителем, так что
     * "1 234,5" даёт 1234.5. Пустая строка и null дают 0.
     */
    public static double parseDouble(String str) {
        if (str == null || str.trim().length() == 0)
            return 0;
        return Double.parseDouble(str.replaceAll("\\s", "").replace(',', '.'));
    }

    /**
     * Сумма с двумя знаками после запятой, без разделителей разрядов: 1234567.5 даёт "1234567,50".
     */
    public static String formatMoney(double value) {
        return format(value, "0.00");
    }

    /**
     * Сумма с пробелами между разрядами: 1234567.5 даёт "1 234 567,50".
     */
    public static String formatMoneySpace(double value) {
        return format(value, "#,##0.00");
    }

    private static String format(double value, String pattern) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator(' ');
        dfs.setMinusSign('-');
        return new DecimalFormat(pattern, dfs).format(value);
    }

    /**
     * Заменяет переводы строк (CRLF, LF или CR) строкой replacement.
     */
    public static String replaceCRLF(String str, String replacement) {
        return str.replaceAll("\r\n|\r|\n", java.util.regex.Matcher.quoteReplacement(replacement));
    }

    /**
     * Экранирует символы &amp;, &lt;, &gt;, кавычки и апостроф для вставки в XML.
     */
    public static String replaceForXML(String str) {
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
