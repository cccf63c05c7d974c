package com.taltavia.bankplus.model;

import java.io.Serializable;

/**
 * Base of the model objects that are stored.
 */
public abstract class Persistent implements Serializable {
}
