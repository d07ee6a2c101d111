/*
 * Marks an item to paste; all its state comes from IPasteable.
 */
package com.solsavio.collegepackingchecklistfreegoogle.model;

public class PasteableItem extends IPasteable {
}
