/*
 * Marks a list to paste; all its state comes from IPasteable.
 */
package com.solsavio.collegepackingchecklistfreegoogle.model;

public class PasteableList extends IPasteable {
}
