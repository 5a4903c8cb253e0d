/*
 * Holds a graph handle and the last message as static fields for the package.
 */
package de.rennotro.dsj;

final class SharedState {

    static long graphHandle;
    static String lastMessage;
}
