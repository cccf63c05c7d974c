package dalrenex;

import java.util.Arrays;

/**
 * API. Контроллер для запросов кода пользователя.
 */
public class AcceptCardController {

    /**
     * Текст сообщения.
     */
    protected String message;
    /**
     * Код ПИН карты, подтверждающий подпись.
     */
    protected char[] password;
    /**
     * Начальный код ПИН карты, подтверждающий подпись.
     */
    protected char[] initialPassword;
    /**
     * Подтверждение начального кода ПИН карты, подтверждающий подпись.
     */
    protected char[] confirmPassword;
    /**
     * Сообщения о неверных данных.
     */
    private String message_empty_password;
    private String message_empty_initial_password;
    private String message_empty_confirm_password;
    private String message_initial_confirm_not_equals;

    /**
     * Конструктор.
     */
    public AcceptCardController() {
    }

    /**
     * @param msg - сообщение.
     */
    public void setMessageEmptyPassword(String msg) {
        this.message_empty_password = msg;
    }

    /**
     * @param msg - сообщение.
     */
    public void setMessageEmptyInitialPassword(String msg) {
        this.message_empty_initial_password = msg;
    }

    /**
     * @param msg - сообщение.
     */
    public void setMessageEmptyConfirmPassword(String msg) {
        this.message_empty_confirm_password = msg;
    }

    /**
     * @param msg - сообщение.
     */
    public void setMessageInitialConfirmNotEquals(String msg) {
        this.message_initial_confirm_not_equals = msg;
    }

    /**
     * Установить код ПИН карты, подтверждающий подпись.
     *
     * @param password - код ПИН карты.
     */
    public void setPassword(char[] password) {
        // The array is stored without copying, so later changes by the caller are visible here.
        // The getters return copies.
        this.password = password;
    }

    /**
     * Получить код ПИН карты, подтверждающий подпись.
     *
     * @return - код ПИН карты.
     */
    public char[] getPassword() {
        return (password == null) ? null : password.clone();
    }

    /**
     * Установить начальный код ПИН карты, подтверждающий подпись.
     *
     * @param password - код ПИН карты.
     */
    public void setInitialPassword(char[] password) {
        this.initialPassword = password;
    }

    /**
     * Получить начальный код ПИН карты, подтверждающий подпись.
     *
     * @return - начальный код ПИН карты.
     */
    public char[] getInitialPassword() {
        return (initialPassword == null) ? null : initialPassword.clone();
    }

    /**
     * Установить подтверждение начального код ПИН карты, подтверждающий подпись.
     *
     * @param password - код ПИН карты.
     */
    public void setConfirmPassword(char[] password) {
        this.confirmPassword = password;
    }

    /**
     * Валидация.
     *
     * @return - результат.
     */
    public boolean validate() {
        // проверка поля ПИН
        if (this.password != null && isEmpty(this.password)) {
            // Reached only for a set but zero-length password; null means the field is not in use.
            breakValidation(message_empty_password);
            return false;
        }
        // проверка начального ввода ПИН
        if (this.initialPassword != null) {
            // проверка очистки поля
            if (isEmpty(this.initialPassword)) {
                breakValidation(message_empty_initial_password);
                return false;
            }
            // A null confirmation passes this check, then fails on the mismatch check below.
            if (isEmpty(this.confirmPassword)) {
                breakValidation(message_empty_confirm_password);
                return false;
            }
            // проверка совпадения начального кода и подтверждения
            if (isNotEquals(this.initialPassword, this.confirmPassword)) {
                breakValidation(message_initial_confirm_not_equals);
                return false;
            }
        }
        return true;
    }

    /**
     * Получить сообщение об ошибке.
     *
     * @return - сообщение об ошибке.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Изменить состояние для ошибочной валидации.
     *
     * @param message - сообщение об ошибке.
     */
    protected void breakValidation(String message) {
        // Every failure drops all three codes. A second validate() without setting them again
        // therefore returns true.
        this.message = message;
        clearPasswords();
    }

    /**
     * Обнулить поля с паролями.
     */
    private void clearPasswords() {
        this.password = null;
        this.initialPassword = null;
        this.confirmPassword = null;
    }

    /**
     * Проверка на неравенство значений токенов.
     *
     * @param code    - код ПИН карты, подтверждающий подпись.
     * @param confirm - поверка кода ПИН карты, подтверждающий подпись.
     * @return - результат.
     */
    private boolean isNotEquals(char[] code, char[] confirm) {
        // Two nulls count as equal.
        return !Arrays.equals(code, confirm);
    }

    /**
     * Проверка на пустое поле.
     *
     * @param code - значение токена.
     * @return - результат.
     */
    private boolean isEmpty(char[] code) {
        // Only zero length counts as empty; null does not.
        return Arrays.equals(code, new char[0]);
    }

}
