package com.taltavia.tools.logging;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * Fires for WARN and every higher level, with no per-location throttling.
 */
public class WARNEvaluator implements TriggeringEventEvaluator {
  
  public WARNEvaluator() {}

  /**
   * This is the main eval method. It is provided for interface
   * compatibility. 
   */
  public boolean isTriggeringEvent(LoggingEvent event) {
    return event.getLevel().isGreaterOrEqual(Level.WARN);
  }
  
  public static String classVersion(){
    return "$Id: WARNEvaluator.java,v 1.1 2005/07/22 04:02:53 devuser1 Exp $";
  }
}
