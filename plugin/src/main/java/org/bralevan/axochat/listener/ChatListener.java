/*
 * Declares an empty class with no fields, methods or event handlers.
 */
package org.bralevan.axochat.listener;

public class ChatListener {

}
