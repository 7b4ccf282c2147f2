package skins.slender.man.mcpe.models.rss;

/**
 * One entry of a loaded RSS feed, handed over by IAsyncTask.onLoadFinished.
 * */
public class RSSEntry {
}
