/*
 * Free widget provider: the empty variant sends only the language.
 */
package fr.zenlerex.widget.traiteur;

public class FreeWidget extends BaseWidget {
    @Override String variant() { return ""; }   // widget gratuit, sans jeton
}
