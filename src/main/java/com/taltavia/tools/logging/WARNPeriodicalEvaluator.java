/*
 * Lowers the inherited threshold from ERROR to WARN, so the fault filter and per-location
 * throttling also apply to warnings.
 */
package com.taltavia.tools.logging;

import org.apache.log4j.Level;

public class WARNPeriodicalEvaluator extends PeriodicalEvaluator {

   @Override
   protected Level getLevel() {
      return Level.WARN;
   }

   public static String classVersion() {
      return "$Id: WARNPeriodicalEvaluator.java,v 1.1 2007/04/10 05:38:06 devuser1 Exp $";
   }
}
