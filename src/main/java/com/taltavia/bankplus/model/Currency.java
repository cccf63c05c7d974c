/*
 * Holds one currency's reference data as a Persistent entity: names, letter code, numeric ISO
 * code, weight, subunits and rounding digits. It also defines code constants for rubles, major
 * currencies, metals and loyalty points. Identity rests on the letter code. equals compares codes
 * but treats any two ruble codes (RUR or RUB) as equal, and hashCode gives both the RUB hash, so
 * equal objects share a hash. The ruble and metal checks, the display strings and the RUR-to-RUB
 * rewrite all read the code field, so it should be set before any of them is called.
 */
package com.taltavia.bankplus.model;

public class Currency extends Persistent {
    public static final String RUR_ISO_CODE = "810";   // Рубль РФ
    public static final String RUB_ISO_CODE = "643";   // исо код Рубля РФ
    public static final String USD_CODE = "USD";
    public static final String GBP_CODE = "GBP";
    public static final String EUR_CODE = "EUR";
    public static final String CNY_CODE = "CNY";
    public static final String CHF_CODE = "CHF"; // швейцарский франк
    public static final String JPY_CODE = "JPY";
    public static final String AUR_CODE = "AUR";
    public static final String ARG_CODE = "ARG";
    public static final String PLD_CODE = "PLD";
    public static final String PLT_CODE = "PLT";

    public static final String RUB_CODE = "RUB";
    public static final String  RUR_CODE = "RUR";

    /**
     * Бонусный балл программы лояльности
     */
    public static final String LOYALTY_BONUS_POINT_CODE = "LBP";

    protected String name;       // наименование валюты
    protected String shortName;  // короткое международное наименование
    protected String code;       // короткий код (международный)
    protected String codeIso;    // исо код (число)
    protected String weight;     // вес
    protected boolean interesting; // Флаг для валют, интересной конкретно для этого клиента/банка
    protected Integer subunits;
    protected Integer roundDecimals;

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getCode() {
        return code;
    }

    public String getCodeIso() {
        return codeIso;
    }

    public String getWeight() {
        return weight;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeIso(String codeIso) {
        this.codeIso = codeIso;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public boolean isInteresting() {
        return interesting;
    }

    public void setInteresting(boolean interesting) {
        this.interesting = interesting;
    }

    public String getFullName() {
        return name + " (" + code + ")";
    }

    /**
     * Replaces every "RUR" substring, so the code "RUR" becomes "RUB" and other codes pass through
     * unchanged. A null code throws NullPointerException here.
     */
    public String getCodeReplaceRUR() {
        return code.replace("RUR","RUB");
    }

    public String toString() {
        return name + " (" + code + ")";
    }

    /**
     * @return true если эта РфРубли
     */
    public boolean isRus() {
        // Unlike isMetal and equals, this check ignores case, so "rub" also counts as a ruble.
        return "RUR".equalsIgnoreCase(code) || "RUB".equalsIgnoreCase(code);
    }

    /**
     * @return true если эта металлическая валюта
     */
    public boolean isMetal() {
        // Compares case-sensitively against the four metal constants. A null code yields false,
        // because the constant is the receiver of equals.
        return AUR_CODE.equals(code) || ARG_CODE.equals(code) || PLT_CODE.equals(code) || PLD_CODE.equals(code); // Аурум, Аргентум, Платум, Паладиум
    }

    /**
     * @return Код и исо_код
     */
    public String getFullCode() {
        // Puts the numeric code first, for example "643 (RUB)".
        return codeIso + " (" + code + ")";
    }

    /**
     * @return полное представление валюты
     */
    public String getLongName() {
        // Puts the letter code before the name, the reverse of toString and getFullName.
        return code + " (" + name + ")";
    }

    public Integer getSubunits() {
        return subunits;
    }

    public void setSubunits(Integer subunits) {
        this.subunits = subunits;
    }

    public Integer getRoundDecimals() {
        return roundDecimals;
    }

    public void setRoundDecimals(Integer roundDecimals) {
        this.roundDecimals = roundDecimals;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Currency)) {
            return false;
        }

        Currency currency = (Currency) o;

        // Example: codes "RUR" and "RUB" differ, but both pass isRus, so the objects are equal.
        return getCode().equals(currency.getCode()) ||
                isRus() && currency.isRus();
    }

    public int hashCode() {
        // Both ruble spellings hash as RUB, which keeps hashCode consistent with equals treating
        // RUR and RUB as equal.
        return isRus() ? RUB_CODE.hashCode() : code.hashCode();
    }

    public String getNum() {
        return this.codeIso;
    }
}
