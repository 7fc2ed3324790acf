/*
 * Declares an empty class with no fields or methods.
 */
package com.sina.merp.entities;

public class GroupChatDB {
}
