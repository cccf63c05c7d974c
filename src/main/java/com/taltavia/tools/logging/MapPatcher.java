package com.taltavia.tools.logging;

import java.util.Map;

/**
 * Интерфейс для патчинга анонимнием классом стандартных свойств log4j.
 */
public interface MapPatcher {

   /**
    * Edits log4j properties in place before they are applied. Nothing is returned, so changes must
    * go into the given map.
    */
   public void patchMap(Map map);
}
