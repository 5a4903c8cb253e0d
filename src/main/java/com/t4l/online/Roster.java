/*
 * Declares no fields, constructors or methods, so instances carry no data.
 */
package com.t4l.online;

public class Roster {
}
