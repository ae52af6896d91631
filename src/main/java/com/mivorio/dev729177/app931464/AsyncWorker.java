package com.mivorio.dev729177.app931464;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups: the work runs in the background and the result is
 * delivered on the main thread. After cancel(true) nothing is delivered.
 * @param <Params> What execute(..) takes.
 * @param <Result> What the background work hands to the main thread.
 */
abstract class AsyncWorker<Params, Result> extends AsyncTask<Params, Void, Result> {
}
