/*
 * Static helpers that build display text: they join name parts in last-first-middle or
 * first-middle-last order, join address parts, replace null or empty strings, and fill a
 * StyledDocument. addStylesToDocument must be run on a document before appendString can find named
 * styles such as regular, bold or title in it.
 */
package com.renreria.lisa.utils;

import com.renreria.lisa.core.ApplicationException;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class TextUtilities {
	
	/**
	 * Null or empty parts are skipped; a last name is followed by ", ", then first and middle
	 * joined by a space. Example: ("Ann","B","Cole") gives "Cole, Ann B" and (null,"B","Cole")
	 * gives "Cole, B".
	 */
	public static String concatinateNamesLFM(String first, String middle, String last) {
		
		String name="";
		
		// Without a last name the first name leads; if first is missing too, middle is returned as
		// it stands, so null comes back when all three parts are null.
		if (last == null || last.length() == 0) { 
			if (first == null || first.length() == 0) {
				name = middle;
			} else {
				name = first;
				if (middle != null && middle.length() > 0) {
					name = name + " " + middle;
				}
			}
		} else {
			name = last;
			if (first != null && first.length() > 0) {
				name = name + ", " + first;
				if (middle != null && middle.length() > 0) {
					name = name + " " + middle;
				}
			} else {
				if (middle != null && middle.length() > 0) {
					name = name + ", " + middle;
				}
			} 
		}
		return name;
	}
	
	/**
	 * Joins the non-empty parts with single spaces, e.g. ("Ann", null, "Cole") gives "Ann Cole".
	 * When first and middle are both missing, last is returned unchanged and may be null.
	 */
	public static String concatinateNamesFML(String first, String middle, String last) {
		
		String name="";
		
		if (first == null || first.length() == 0) { 
			if (middle == null || middle.length() == 0) {
				name = last;
			} else {
				name = middle;
				if (last != null && last.length() > 0) {
					name = name + " " + last;
				}
			}
		} else {
			name = first;
			if (middle != null && middle.length() > 0) {
				name = name + " " + middle;
				if (last != null && last.length() > 0) {
					name = name + " " + last;
				}
			} else {
				if (last != null && last.length() > 0) {
					name = name + " " + last;
				} 
			}
		}
		return name;
	}
	
	public static String convertNullToEmptyString(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
		
	}
	
	/**
	 * Empty counts as missing here as well as null, unlike convertNullToEmptyString.
	 */
	public static String convertEmptyNullString(String s, String defaultString) {
		if (s == null || s.length() == 0) {
			return defaultString;
		} else {
			return s;
		}
		
	}

	
    
    /**
     * Appends at the end of the document in the named style, and also makes it the pane's logical
     * style for the paragraph at the caret, so typing there uses it.
     */
    public static void appendString(JTextPane pane, StyledDocument doc, String s, String styleName) throws ApplicationException {
        try {
            // This will get the currently defined style associated with the name supplied  
            // and cause subsequent text suplied to be rendered according to this style.
            Style style = doc.getStyle(styleName); 
            pane.setLogicalStyle(style);
        
            // Inserting at getLength leaves earlier text in place; BadLocationException is wrapped
            // in ApplicationException with an empty detail string.
            doc.insertString(doc.getLength(), s, style);
        } catch (BadLocationException e) {
        	throw new ApplicationException("Bad location building text pane.", "", e);
        }
    } 
    
    /**
     * Adds seven named styles. Each one except regular inherits from regular, which inherits the
     * default style context's default style, so changing regular's font or indents changes the
     * rest unless a child overrides that attribute.
     */
    public static void addStylesToDocument(StyledDocument doc) {
        
    	final int globalSize = 14,titleSize = 16, largeSize = 18,smallSize = 10;
    	final String fontFamily = "SansSerif";
    	final float leadingIndent = 5;
    	final float trailingIndent = 5;

    	Style s,def,regular;
    	def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
    	// Sizes and indents are in points, with 5 on both the left and right side.
    	s = doc.addStyle("regular", def);
    	StyleConstants.setFontFamily(s, fontFamily);
    	StyleConstants.setLeftIndent(s,leadingIndent);
    	StyleConstants.setRightIndent(s,trailingIndent);
    	StyleConstants.setFontSize(s, globalSize);
    	regular = s;
    	// centered italic message style
    	s = doc.addStyle("message", regular);
    	StyleConstants.setAlignment(s,StyleConstants.ALIGN_CENTER);
    	StyleConstants.setItalic(s, true);
        // Italic
        s = doc.addStyle("italic", regular);
        StyleConstants.setItalic(s, true);
        // Bold
        s = doc.addStyle("bold", regular);
        StyleConstants.setBold(s, true);
        // Smaller
        s = doc.addStyle("small", regular);
        StyleConstants.setFontSize(s, smallSize);
        // Larger
        s = doc.addStyle("large", regular);
        StyleConstants.setFontSize(s, largeSize);
        // title tag style
        s = doc.addStyle("title", regular);
    	StyleConstants.setFontSize(s,titleSize);
    	StyleConstants.setAlignment(s,StyleConstants.ALIGN_CENTER);
    	StyleConstants.setBold(s, true);

    }

    /**
     * Parts are joined only when non-empty: street lines end with a bare comma, city and state are
     * separated by ", ", and postal follows a space. Example: ("1 Main","","Town","CA","90000")
     * gives "1 Main,Town, CA 90000".
     */
    public static String concatinateAddress(String address, String address2, String city, String state, String postal) {
    	StringBuffer addressBuffer = new StringBuffer();
    	if (address != null && address.length() > 0) {
    		addressBuffer.append(address);
    		addressBuffer.append(",");
    	}
    	if (address2 != null && address2.length() > 0) {
    		addressBuffer.append(address2);
    		addressBuffer.append(",");
    	}
    	if (city != null && city.length() > 0) {
    		addressBuffer.append(city);
    	}
    	// The separator is added only when both city and state are present, so with no city the
    	// state follows straight after the street comma.
    	if (city != null && city.length() > 0 && state != null && state.length() > 0) {
    		addressBuffer.append(", ");
    	}
    	if (state != null && state.length() > 0) {
    		addressBuffer.append(state);
    	}
    	// The space is added even when nothing comes before it, so a postal-only address starts
    	// with a space.
    	if (postal != null && postal.length() > 0) {
    		addressBuffer.append(" ");
    		addressBuffer.append(postal);    		
    	}
    	return addressBuffer.toString();
    }
    
    /**
     * Same joining as the five-argument form, then a comma and the country with no space, e.g.
     * (null,null,"Town",null,null,"Land") gives "Town,Land".
     */
    public static String concatinateAddress(String address, String address2, String city, String state, String postal, String country) {
    	StringBuffer addressBuffer = new StringBuffer();
    	if (address != null && address.length() > 0) {
    		addressBuffer.append(address);
    		addressBuffer.append(",");
    	}
    	if (address2 != null && address2.length() > 0) {
    		addressBuffer.append(address2);
    		addressBuffer.append(",");
    	}
    	if (city != null && city.length() > 0) {
    		addressBuffer.append(city);
    	}
    	if (city != null && city.length() > 0 && state != null && state.length() > 0) {
    		addressBuffer.append(", ");
    	}
    	if (state != null && state.length() > 0) {
    		addressBuffer.append(state);
    	}
    	if (postal != null && postal.length() > 0) {
    		addressBuffer.append(" ");
    		addressBuffer.append(postal);    		
    	}
    	if (country != null && country.length() > 0) {
    		addressBuffer.append(",");
    		addressBuffer.append(country);
    	}
    	return addressBuffer.toString();
    }

}
