package com.taltavia.bankplus.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Денежная сумма
 */
public class Money implements Serializable {
    private final BigDecimal amount;

    /**
     * The amount is taken by its shortest decimal form, so 0.1 stays 0.1.
     */
    public Money(double amount) {
        this.amount = BigDecimal.valueOf(amount);
    }

    public BigDecimal toBigDecimal() {
        return amount;
    }

    public String toString() {
        return amount.toString();
    }
}
