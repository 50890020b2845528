package au.com.dalvetra.wt.model;

import au.com.dalvetra.json.form.DataJson;

public class DataSettings extends DataJson {

	/**
	 * Shorthand for containsKey; true only when the key is present.
	 */
	public boolean contains(String keyword) {
		return this.containsKey(keyword);
	}
}
