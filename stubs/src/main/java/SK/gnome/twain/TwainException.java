/*
 * Stand-in for Morena TWAIN (SK.gnome.twain): the checked exception of its calls.
 */
package SK.gnome.twain;

public class TwainException extends Exception {
    public TwainException(String message) {
        super(message);
    }
}
