/*
 * Keeps the number apart from the value; rows show the number instead.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A phone handler field; its row dials the number.
 */
public class TelephoneField extends HandlerField {
  public String number;
}
