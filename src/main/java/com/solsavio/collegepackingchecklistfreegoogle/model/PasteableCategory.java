/*
 * Marks a category to paste; all its state comes from IPasteable.
 */
package com.solsavio.collegepackingchecklistfreegoogle.model;

public class PasteableCategory extends IPasteable {
}
