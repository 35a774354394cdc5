package com.zenrivel.songslknew;

import android.os.AsyncTask;

/**
 * A background fetch of track info (Downloader, AssetInfoTask, UrlInfoTask): the one task type a
 * screen holds to cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
