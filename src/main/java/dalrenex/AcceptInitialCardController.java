package dalrenex;

/**
 * API. Контроллер для запроса начального введения кода пользователя.
 */
public class AcceptInitialCardController extends AcceptCardController {

    /**
     * Сообщения о неверных данных.
     */
    private String message_max_code_length;

    /**
     * Константы.
     */
    private static final int MAX_CODE_LENGTH = 8;

    /**
     * Конструктор.
     */
    public AcceptInitialCardController() {
    }

    /**
     * @param msg - сообщение.
     */
    public void setMessageMaxCodeLength(String msg) {
        this.message_max_code_length = msg;
    }

    /**
     * Валидация.
     *
     * @return - результат.
     */
    @Override
    public boolean validate() {
        // проверка пройдена в родительском классе
        if (!super.validate()) {
            // The parent has already set the message and cleared the codes.
            return false;
        }
        // проверка начального ввода ПИН
        if (this.initialPassword != null) {
            // проверка по длине кода
            if (!checkMaxCodeLength(this.initialPassword)) {
                // Runs only after the parent confirmed that the initial code and its confirmation
                // match, so checking one of them covers both.
                breakValidation(message_max_code_length);
                return false;
            }
        }
        return true;
    }

    /**
     * Проверка соответствия кода ПИН карты, подтверждающий подпись.
     *
     * @param code - код.
     * @return - результат согласно требованиям либо нет.
     */
    private boolean checkMaxCodeLength(char[] code) {
        // At most 8 chars: 8 passes, 9 fails. Empty codes are already rejected by the parent.
        return (code.length <= MAX_CODE_LENGTH);
    }

}
