package com.taltavia.tools;

/**
 * Интерфейс для подписчиков.
 */
public interface Subscriber {
  /**
   * Метод перехвата данных.
   * @param inData Object
   */
  public void receive (Object inData);
}
