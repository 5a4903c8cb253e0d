/*
 * Declares no fields or methods; SaveSessionFactory returns new instances of it.
 */
package com.t4l.online;

public class SaveSessionResponse {
}
