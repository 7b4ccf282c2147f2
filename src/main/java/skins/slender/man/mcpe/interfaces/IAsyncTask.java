package skins.slender.man.mcpe.interfaces;

import java.util.List;

import skins.slender.man.mcpe.models.rss.RSSEntry;

/**
 * Interface for RSS loading task events
 * */
public interface IAsyncTask {
    /**
     * Called with the loaded RSS entries once the load finishes.
     */
    void onLoadFinished(List<RSSEntry> result);
    void onConnectionInternet();
}
