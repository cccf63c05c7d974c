package dalrenex;

/**
 * Номер кода.
 */
public final class PIN_NUMBER {

    /**
     * User PIN.
     */
    public static final int PIN_CODE = 1;
    /**
     * Admin code (PUK).
     */
    public static final int PUK_CODE = 2;
    /**
     * ruToken user code.
     */
    public static final int USER_CODE = 3;
    /**
     * ruToken admin code.
     */
    public static final int ADMIN_CODE = 4;

}
