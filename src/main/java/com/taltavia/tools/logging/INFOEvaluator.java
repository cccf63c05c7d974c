/*
 * Triggers on any event at INFO level or above, using the comparison inherited from BaseEvaluator.
 */
package com.taltavia.tools.logging;

import org.apache.log4j.Level;

public class INFOEvaluator extends BaseEvaluator {

   @Override
   protected Level getLevel() {
      return Level.INFO;
   }

   public static String classVersion() {
      return "$Id: INFOEvaluator.java,v 1.2 2007/04/10 05:38:06 devuser1 Exp $";
   }

}
