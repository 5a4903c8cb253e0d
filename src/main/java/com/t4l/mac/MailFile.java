/*
 * Deprecated empty class that holds no data or behavior.
 */
package com.t4l.mac;

@Deprecated
public class MailFile {

}
