/*
 * Subscriber widget provider: its variant makes requests send the stored token.
 */
package fr.zenlerex.widget.traiteur;

public class SecondWidget extends BaseWidget {
    @Override String variant() { return Cfg.SECOND; }   // variante abonne (jeton)
}
