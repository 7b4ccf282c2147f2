package skins.slender.man.mcpe.interfaces;

/**
 * Interface for custom objects that can be displayed
 * */
public interface IDisplayElement {
    /**
     * No arguments, so anything needed to display lives in the object.
     */
    void displayElement();
}
