package com.taltavia.bankplus.utilites;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Набор методов для объединенния в один файл
 *
 * @see #formatDate(String) formatDate
 * @see #formatTime(String) formatTime
 * @see #toLowerCase(String) toLowerCase
 */
public class XSLUtils {
    /**
     * Month names are in the genitive. Index 0 is January, so callers subtract 1 from the month
     * number.
     */
    private static final String[] months = {
            "января",
            "февраля",
            "марта",
            "апреля",
            "мая",
            "июня",
            "июля",
            "августа",
            "сентября",
            "октября",
            "ноября",
            "декабря"
    };

    public XSLUtils() {}

    /**
     * Преобразует дату в строку со словесным представлением месяца
     */
    public static String formatDateLong(String dateIso2dots) {
        dateIso2dots = formatDate(dateIso2dots);
        if (dateIso2dots == null || dateIso2dots.length() == 0)
            return "";
        String d[] = dateIso2dots.split("\\.");
        // Month "03" gives index 2, "марта". A non-numeric month throws NumberFormatException, and
        // a month outside 1..12 throws ArrayIndexOutOfBoundsException.
        String monthStr = months[Integer.parseInt(d[1])-1];
        return d[0]+" "+monthStr+" "+d[2];
    }

    /**
     * Преобразует дату в строку со словесным представлением месяца
     */
    public static String formatDocDate(String dateIso2dots) {
        dateIso2dots = formatDate(dateIso2dots);
        if (dateIso2dots == null || dateIso2dots.length() == 0)
            return "";
        String d[] = dateIso2dots.split("\\.");
        String monthStr = months[Integer.parseInt(d[1])-1];
        return "«"+d[0]+"» "+monthStr+" "+d[2];
    }

    /**
     * Вытаскивает день из даты, если неизвестный формат то возвращает пустую строку
     */
    public static String extractDay(String dateIso2dots) {
        dateIso2dots = formatDate(dateIso2dots);
        if (dateIso2dots == null || dateIso2dots.length() == 0) {
            return "";
        }
        String d[] = dateIso2dots.split("\\.");
        return d[0];
    }

    /**
     * Вытаскивает месяц из даты, если неизвестный формат то возвращает пустую строку, иначе возвращает словестное представление месяца если asText=true и числовое если asText=false
     */
    public static String extractMonth(String dateIso2dots, boolean asText) {
        dateIso2dots = formatDate(dateIso2dots);
        if (dateIso2dots == null || dateIso2dots.length() == 0)
            return "";
        String d[] = dateIso2dots.split("\\.");
        // With asText false the month digits are returned as they appear in the input, for example
        // "03".
        return asText ? months[Integer.parseInt(d[1])-1] : d[1];
    }

    /**
     * Вытаскивает год из даты, если неизвестный формат то возвращает пустую строку
     */
    public static String extractYear(String dateIso2dots) {
        dateIso2dots = formatDate(dateIso2dots);
        if (dateIso2dots == null || dateIso2dots.length() == 0) {
            return "";
        }
        String d[] = dateIso2dots.split("\\.");
        return d[2];
    }

    /**
     * Преобразует дату в строку с днём и месяцем в кавычках
     */
    public static String formatQuotedDate(String dateIso2dots) {
        dateIso2dots = formatDate(dateIso2dots);
        if (dateIso2dots == null || dateIso2dots.length() == 0)
            return "";
        String d[] = dateIso2dots.split("\\.");
        // The month stays numeric and is quoted like the day.
        return "«"+d[0]+"» «"+d[1]+"» "+d[2]+" г.";
    }

    /**
     * Заменяет RUR на RUB если возможно
     */
    public static String fixRusCurrency(String currency) {
        if (currency == null || currency.length() == 0)
            return "";
        return currency.replace("RUR", "RUB");
    }

    /**
     * преобразует дату из строкового ISO формата yyyy-MM-dd в строковую dd.MM.yyyy
     *
     * @param date исходная строка
     * @return новая строка
     */
    public static String formatDate(String date) {
        if (date == null || date.length() == 0) return "";
        String[] d = date.split("T");
        // An input made only of 'T' characters splits into an empty array, so this check is not
        // redundant.
        if (d.length < 1) return "";
        d = d[0].split("-");
        // Anything after 'T' is dropped. Input with fewer than three dash-separated parts yields
        // "", which every date helper above turns into "".
        if (d.length < 3) return "";
        else return d[2] + "." + d[1] + "." + d[0];
    }

    /**
     * преобразует время из строкового ISO формата yyyy-MM-ddTHH:mm:ss в строковую HH:mm
     *
     * @param time исходная строка
     * @return новая строка
     */
    public static String formatTime(String time) {
        if (time == null || time.length() == 0) return "";
        String[] d = time.split("T");
        if (d.length < 2) return "";
        d = d[1].split(":");
        if (d.length < 2) return "";
        else return d[0] + ":" + d[1];
    }

    /**
     * возвращает время из строкового ISO формата yyyy-MM-ddTHH:mm:ss вместе с секундами
     *
     * @param time исходная строка
     * @return новая строка
     */
    public static String formatTimeWithSeconds(String time) {
        if (time == null || time.length() == 0) return "";
        String[] d = time.split("T");
        if (d.length < 2) return "";
        if (d[1].split(":").length < 2) return "";
        else return d[1];
    }

    /**
     * Преобразует дату-время из формата ISO (dateTime) в формат УЭК (date T time)
     *
     * @param dateTime  строка в формате ISO, формат: YYYY-MM-DDThh:mm:ss
     *
     * @return строка в формате УЭК, формат: YYYYMMDDThhmm
     */
    public static String dateIso2Ufml(String dateTime) {
        if (dateTime == null || dateTime.length() == 0) {
            return "";
        }
        String[] parts = dateTime.split("T");

        String date = parts[0].replaceAll("-", "");

        String time = "";
        // A time part must contain at least "hh:mm". Without a colon, parts[1] throws
        // ArrayIndexOutOfBoundsException. A date-only input gives just "YYYYMMDD".
        if(parts.length > 1) {
            parts = parts[1].split(":");
            time = "T" + parts[0] + parts[1];
        }

        return date + time;
    }

    /**
     * Преобразует дату из одного строкового формата в другой
     *
     * @param str строка с датой в формате dd/mm/yyyy или dd.mm.yyyy
     * @return строка с датой в формате yyyy-mm-dd
     */
    public static String formatDateW3C(String str) {
        if (str == null) {
            return "";
        }
        // '/' is tried before '.'. Part lengths are not checked, and input matching neither form
        // is returned unchanged.
        String[] d = str.split("/");
        if (d != null && d.length == 3) {
            return d[2] + "-" + d[1] + "-" + d[0];
        }
        d = str.split("\\.");
        if (d != null && d.length == 3) {
            return d[2] + "-" + d[1] + "-" + d[0];
        }
        return str;
    }

    /**
     * переводит все символы строки в нижний регистр
     *
     * @param str исходная строка
     * @return новая строка
     */
    public static String toLowerCase(String str) {
        return str == null ? "" : str.toLowerCase();
    }

    public static Object nodeSet(Object obj) {
        // Returns its argument as is.
        return obj;
    }


    /**
     * заменяет переводы строк тегами <br/>
     *
     * @param str строки с лишним форматированием
     * @return строки с разделением тегами <br/>
     */
    public static String breakLines(String str) {
        // Unlike most helpers here, null input stays null rather than becoming "".
        return str == null ? str : StringUtil.replaceCRLF(str, "<br/>");
    }

    /**
     * Подстановка десятичного разделителя в число
     *
     * @param str только число с запятой
     * @return только число с пробелами
     */
    public static String formatNumber(String str) {
        return StringUtil.formatMoney(StringUtil.parseDouble(str));
    }

    /**
     * Подстановка десятичного разделителя в число
     *
     * @param str только число с запятой
     * @return только число с пробелами
     */
    public static String formatNumberSpace(String str) {
        return StringUtil.formatMoneySpace(StringUtil.parseDouble(str));
    }

    public static String formatNumber2(String s) {
        if (s == null) return "";
        // Преобразует только строки числовые
        if (!s.trim().matches("[+-]?[0-9.]+"))
            return s;
        DecimalFormat df = new DecimalFormat("#,##0.00");
        // getDecimalFormatSymbols returns a copy, so the changes take effect only after
        // setDecimalFormatSymbols below. "1234567.5" becomes "1 234 567,50".
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator(' ');
        df.setGroupingUsed(true);
        df.setDecimalFormatSymbols(dfs);
        return df.format(StringUtil.parseDouble(s.trim()));
    }

    public static String formatMoney(Node node) {
        String currency = "";
        if (node != null) {
            currency += StringUtil.formatMoney(StringUtil.parseDouble(node.getNodeValue()));
            node = node.getParentNode();
            if (node != null)
                currency += " " + ((Element) node).getAttribute("currency");
        }
        return currency;
    }

    public static String nvl(String value) {
        return nvl(value, "");
    }

    public static String nvl(String value, String defValue) {
        // Blank, whitespace-only input also counts as missing. Non-blank input is returned
        // untrimmed.
        return value == null || value.trim().length() == 0 ? defValue : value;
    }

    /**
     * Пробелирует число исо к рус виду
     *
     * @param numberIso исходное число
     * @return формат русский пример "654 321,098"
     */
    public static String numberIsoToRus(String numberIso) {

        if (numberIso == null || numberIso.length() == 0) {
            return numberIso;
        }
        StringBuilder numero = new StringBuilder(numberIso.replace('.', ','));

        // установить пробелы каждые 3 цифры только до запятой
        int start = numero.indexOf(",");

        // Example: "654321.098" puts the comma at 6, so a space goes in at 3, giving "654
        // 321,098".
        if (start < 0) { // вообще нет запятых
            start = numero.length();
        }
        start -= 3;
        // Stopping at 0, or at 1 after a sign, avoids a leading space when the digit count is a
        // multiple of 3, so "123456" becomes "123 456".
        while (start > (numero.charAt(0) == '-' || numero.charAt(0) == '+' ? 1 : 0)) {
            numero.insert(start, ' ');
            start -= 3;
        }

        return numero.toString();
    }


    /**
     * заменяет выражение
     *
     * @param str входная строчка
     * @param regexp регулярка для поиска
     * @param replacement как замена
     * @return выходная строчка
     */
    public static String replace(String str, String regexp, String replacement) {
        // The regexp follows String.replaceAll, so '$' and '\' in the replacement are special.
        return str == null ? "" : str.replaceAll(regexp, replacement);
    }

    public static String printSaldo(Node _saldo, Node _account) {
        Element saldo = (Element) _saldo;
        Element account = (Element) _account;
        if (saldo == null) {
            return "";
        }
        String type = "";
        String saldoType = saldo.getAttribute("type") == null ? "" : saldo.getAttribute("type").toUpperCase();
        String accountType = account == null || account.getAttribute("type") == null ? "" : account.getAttribute("type").toUpperCase();
        // A label is added only when the saldo side is opposite to the account side. Types are
        // compared case-insensitively. Matching, missing or other types give no label.
        if ("ACTIVE".equals(saldoType) && "PASSIVE".equals(accountType)) {
            type = "(Актив)";
        }
        if ("PASSIVE".equals(saldoType) && "ACTIVE".equals(accountType)) {
            type = "(Пассив)";
        }
        return type + (!saldo.hasAttribute("value") ? saldo.getFirstChild().getNodeValue() : saldo.getAttribute("value"));
    }

    public static String printSaldoF(Node _saldo, Node _account) {
        Element saldo = (Element) _saldo;
        Element account = (Element) _account;
        if (saldo == null) {
            return "";
        }
        String type = "";
        String saldoType = saldo.getAttribute("type") == null ? "" : saldo.getAttribute("type").toUpperCase();
        String accountType = account == null || account.getAttribute("type") == null ? "" : account.getAttribute("type").toUpperCase();
        if ("ACTIVE".equals(saldoType) && "PASSIVE".equals(accountType)) {
            type = "(Актив)";
        }
        if ("PASSIVE".equals(saldoType) && "ACTIVE".equals(accountType)) {
            type = "(Пассив)";
        }
        String value = !saldo.hasAttribute("value") ? saldo.getFirstChild().getNodeValue() : saldo.getAttribute("value");
        return type + formatNumberSpace(value);
    }

    public static String ed(String value) {
        // Only "true", in any case, gives "разрешено". Anything else, including null, gives
        // "запрещено".
        return (value != null) && Boolean.valueOf(value)
                ? "разрешено"
                : "запрещено";
    }

    public static String rusUrgency(String str) {
        if ("urgent".equalsIgnoreCase(str)) {
            return "НЕОТЛОЖНЫЙ";
        }
        // Every other value, including null, gives "".
        return "";
    }

    public static String formatMetalCurrency(String currencyIso, String value) {
        String currency = "";
        if ("AUR".equals(currencyIso)) { //Au золото
             currency = " золота";
        } else if ("ARG".equals(currencyIso)) { //Ag серебро
             currency = " серебра";
        } else if ("PLT".equals(currencyIso)) { //Pt платина
             currency = " платины";
        } else if ("PLD".equals(currencyIso)) { //Pd палладий
             currency = " палладия";
        } else {
            // Unknown codes return the code itself without any unit. For the four metals, value
            // must be non-null.
            return currencyIso;
        }
        StringBuilder builder = new StringBuilder("грамм");
        int position = value.indexOf(".");
        // "грамма" is used when the digit before the '.' is 2, 3 or 4, except after a 1. So "2.5"
        // gives "грамма" while "12.0" and "1.0" give "грамм". A value without '.', or starting
        // with '.', always gets "грамм".
        if (position > 0) {
            String secondSign = (position > 1 ? value.substring(position - 2, position - 1) : "");
            String firstSign = value.substring(position - 1, position);
            if (!"1".equals(secondSign)) {
                if ("2".equals(firstSign) || "3".equals(firstSign) || "4".equals(firstSign)) {
                    builder.append("а");
                }
            }
        }
        return builder.append(currency).toString();
    }
}
