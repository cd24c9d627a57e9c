package com.renreria.lisa.utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that refuses insertions that would make the text longer than the limit.
 */
public class JTextFieldLimit extends PlainDocument {
	// Instance Variables
	private int limit;

	public JTextFieldLimit(int limit) {
		super();
		this.limit = limit;
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if(str == null) {
			return;
		}
		if((getLength() + str.length()) <= limit) {
			super.insertString(offset, str, attr);
		}
	}
}
