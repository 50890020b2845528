/*
 * Empty subclass of DataJson adding no fields or behaviour.
 */
package au.com.dalvetra.wt.model;

import au.com.dalvetra.json.form.DataJson;

public class DataCache extends DataJson {
}
