/*
 * Plain holder for the recipient address, subject and body an e-mail field row uses.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A field whose row writes an e-mail to the address, with the subject and body filled in.
 */
public class EmailField extends Field {
  public String address;

  public String subject;

  public String body;
}
