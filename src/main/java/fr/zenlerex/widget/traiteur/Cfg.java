/*
 * Constants shared by the widgets and the settings screen: API app identifier, display name, hub
 * and site addresses, and the second widget's variant.
 */
package fr.zenlerex.widget.traiteur;

/** Configuration du widget Fiche Traiteur. */
final class Cfg {
    static final String APP    = "traiteur";            // identifiant de l'app côté API
    static final String NAME   = "Fiche Traiteur";   // nom affiche dans les widgets
    static final String HUB    = System.getProperty("hub", "https://hub.example/"); // hub widgets (-Dhub=… pour un autre hub)
    static final String URL    = "https://app.example/";  // site ouvert au tap
    static final String SECOND = "subscriber";                   // variante du deuxieme widget
}
