/*
 * Tests a theme name against a wanted one, ignoring case; a null theme matches nothing.
 */
package com.lanmetra.util;

public abstract class ThemeUtils {

   /**
    * True when the handler theme names the given theme ("dark", "light"), in any letter case; a null
    * theme is none.
    */
   public static boolean isTheme( String theme, String name ) {
      return theme != null && theme.equalsIgnoreCase( name );
   }
}
