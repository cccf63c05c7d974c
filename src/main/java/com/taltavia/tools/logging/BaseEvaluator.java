/*
 * Decides whether a log4j event triggers an action by comparing the event's level with a threshold
 * that each subclass supplies through getLevel.
 */
package com.taltavia.tools.logging;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * Базовый класс для построения нашиз <code>Evaluator</code> классов
 */
public abstract class BaseEvaluator implements TriggeringEventEvaluator {

   protected abstract Level getLevel();

   /**
    * @see org.apache.log4j.spi.TriggeringEventEvaluator#isTriggeringEvent(org.apache.log4j.spi.LoggingEvent)
    */
   public boolean isTriggeringEvent(final LoggingEvent event) {
      // Events exactly at the threshold also trigger.
      return event.getLevel().isGreaterOrEqual(getLevel());
   }

}
