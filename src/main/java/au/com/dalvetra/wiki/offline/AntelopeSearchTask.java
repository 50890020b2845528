/*
 * An AsyncTask whose background step does no work and always returns null.
 */
package au.com.dalvetra.wiki.offline;

import android.os.AsyncTask;

public class AntelopeSearchTask extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		return null;
	}

}
