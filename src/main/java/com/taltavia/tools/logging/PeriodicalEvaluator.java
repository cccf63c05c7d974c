package com.taltavia.tools.logging;

import com.taltavia.tools.loader.ContextConfig;
import com.taltavia.tools.loader.ContextNotFoundException;
import com.taltavia.tools.logging.filter.FaultFilter;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Triggers at ERROR and above, at most once per period for each source location.
 */
public class PeriodicalEvaluator extends BaseEvaluator {

   protected static long period = 2 * 60 * 1000; // default period is 2 min

   /**
    * Static, so it is shared by all instances and subclasses. Entries are never removed.
    */
   protected static Map loggedErrors = new Hashtable();

   protected Level getLevel() {
      return Level.ERROR;
   }

   /**
    * This is the main eval method. It is provided for interface compatibility.
    */
   public boolean isTriggeringEvent(LoggingEvent loggingEvent) {
      if (!super.isTriggeringEvent(loggingEvent)) {
         return false;
      }

      //if error filtered - return false
      try {
         // The filter is looked up under FaultFilter's class name. With no context, events are not
         // filtered.
         Object filter = ContextConfig.getContext().getValue(FaultFilter.class.getName());
         if (filter != null && filter instanceof FaultFilter) {
            if (((FaultFilter) filter).isIgnoredEvent(loggingEvent)) {
               return false;
            }
         }
      } catch (ContextNotFoundException e) {
      }

      // save last log action timestamp to hash and consider action is to log
      if (!loggedErrors.containsKey(loggingEvent.getLocationInformation().fullInfo)) {
         loggedErrors.put(loggingEvent.getLocationInformation().fullInfo, new Long(loggingEvent.timeStamp));
         return true;
      } else {
         // if period is exceed - consider action is to log
         long lastLogTime = ((Long) loggedErrors.get(loggingEvent.getLocationInformation().fullInfo)).longValue();
         // Strictly greater: with a period of 120000 and the last mail at 1000, the next triggers
         // only from 121001. Suppressed events don't move the timestamp.
         if (lastLogTime + period < loggingEvent.timeStamp) {
            loggedErrors.put(loggingEvent.getLocationInformation().fullInfo, new Long(loggingEvent.timeStamp));
            return true;
         } else {
            return false;
         }

      }

   }

   public static void setPerodMin(int i) {
      // For example, 5 gives 300000 ms. Static, so this affects every periodical evaluator.
      period = i * 60 * 1000L;
   }

   /**
    * @param sec
    *           the sec to set
    */
   public static void setPerodSec(int sec) {
      period = sec * 1000L;
   }

   /**
    * @return the class version
    */
   public static String classVersion() {
      return "$Id: PeriodicalEvaluator.java,v 1.3 2007/08/24 10:53:09 devuser1 Exp $";
   }
}
