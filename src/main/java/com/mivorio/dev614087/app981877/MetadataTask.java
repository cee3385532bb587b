package com.mivorio.dev614087.app981877;

import android.os.AsyncTask;

/**
 * Base of the track info fetch tasks. A screen keeps the running one so that cancelling the
 * progress dialog can cancel it; a cancelled task reports nothing to its callback.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
