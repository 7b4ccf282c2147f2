/*
 * Single-method callback taking an element name and back-stack flag.
 */
package skins.slender.man.mcpe.interfaces;

public interface NavigationListener {
    void openScreen(String element, boolean addInBackStac);
}
