package skins.slender.man.mcpe.interfaces;

/**
 * Simple interface for opening new fragments
 * */
public interface FragmentListener {
    /**
     * saveInBackStack asks that this change go on the back stack.
     */
    void changeFragment(String fragment, boolean saveInBackStack, String type,String tag);
}
