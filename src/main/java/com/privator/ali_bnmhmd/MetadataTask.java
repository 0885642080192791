package com.privator.ali_bnmhmd;

import android.os.AsyncTask;

/**
 * Common type of the background tasks that fetch what the track info dialog shows, so a screen
 * can keep the running one in a single field and cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
