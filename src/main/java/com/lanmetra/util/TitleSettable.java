/*
 * A callback a host implements so that another component can set its title text.
 */
package com.lanmetra.util;

/**
 * An activity whose toolbar title a hosted fragment may set.
 */
public interface TitleSettable {
   void setTitleText( String title );
}
