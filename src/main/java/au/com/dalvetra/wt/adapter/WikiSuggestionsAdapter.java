/*
 * Supplies autocomplete suggestions. Filtering a non-empty prefix sends a suggestion request
 * through the controller and reports the items held so far. The fresh list arrives later as a
 * message on the handler from createMessageHandler, which replaces or extends the adapter's
 * contents depending on the keep-old-items flag. Without a supplied controller, the controller and
 * settings come from the app.
 */
package au.com.dalvetra.wt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

import java.util.ArrayList;
import java.util.List;

public class WikiSuggestionsAdapter<T> extends ArrayAdapter<T> {
	public static final String LOG_TAG = "WikiSuggestionsAdapter";
	private Controller controller;
	/**
	 * Assigned only by the listener constructor and createNewFilter; getFilter returns whatever is
	 * stored here.
	 */
	private Filter filter;
	private List<T> items;
	private Handler handler;

	private CompletionListener listener;
	/**
	 * Last prefix passed to checkSuggestions, used by the handler to drop the typed text from
	 * suggestion lists.
	 */
	private CharSequence currentSearch;
	private boolean hasToBeBestMatch;
	private boolean keepOriginal;
	private AppSettings settings;

	public class WikiSuggestionFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final FilterResults filterResults = new FilterResults();
			if ((prefix == null) || (prefix.length() == 0) || (Character.UnicodeBlock.of(prefix.charAt(0)) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS && TextUtils.isEmpty(prefix))) {
				filterResults.count = 0;
				filterResults.values = null;
			} else {
				// items is replaced only in the handler, so the results reported here are the
				// suggestions last delivered there, not necessarily answers to this prefix.
				checkSuggestions(prefix);
				filterResults.count = items.size();
				filterResults.values = items;
			}
			return filterResults;

		}

		@Override
		protected void publishResults(final CharSequence contraint, final FilterResults results) {
			// Any results keep the list and refresh it; otherwise observers are told the data is
			// no longer valid.
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

    public WikiSuggestionsAdapter(Controller controller) {
        this(controller, R.layout.simple_dropdown_item_1line);
    }

    public WikiSuggestionsAdapter(Controller controller, int textViewResourceId) {
        super(controller.getContext(), textViewResourceId);
        this.controller = controller;
        this.settings = (AppSettings)controller.getSettings();

        init();
    }
	
	public WikiSuggestionsAdapter(Context c, int textViewResourceId) {
		super(c, textViewResourceId );
		init();
	}

	public WikiSuggestionsAdapter(Context c, int textViewResourceId, CompletionListener completionListener) {
		super(c, textViewResourceId);
		this.listener = completionListener;
		this.filter = new WikiSuggestionFilter();
		init();
	}
	
	private void init(){
        // the Context constructors take the app's controller, which checkSuggestions needs
        if (controller == null) {
            controller = App.getInstance();
            settings = (AppSettings)controller.getSettings();
        }
        hasToBeBestMatch = true;
        keepOriginal = false;

		items = new ArrayList<T>();
	}
	
	public void createMessageHandler(){
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the UI thread, before suggestion messages are sent.
		handler = new Handler(){
			@Override
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {
				Object data = msg.obj;
				if(data != null){
					final List<T> list = (List<T>) data;
					// Without keepOriginal the adapter is emptied first, so an empty list also
					// clears the shown suggestions.
					if(!keepOriginal) WikiSuggestionsAdapter.this.clear();
					if(list.size() > 0){
                        if(keepOriginal) {
                            // currentSearch is dereferenced here, so checkSuggestions must have
                            // run before a message arrives with keepOriginal set.
                            removeRedundantItem(items, currentSearch.toString());
                            removeRedundantItem(list, currentSearch.toString());
                        }
						items = list;
						// ArrayAdapter.addAll exists only from API level 11, so older versions add
						// items one at a time.
						if(AndroidUtils.getAndroidVersion()>=11){
							WikiSuggestionsAdapter.this.addAll(items);
						}else{
							for(T item: items){
								WikiSuggestionsAdapter.this.add(item);
							}
						}
					}
					else{
						Log.d(LOG_TAG, "we do something here");
					}
					WikiSuggestionsAdapter.this.notifyDataSetChanged();
				}
				super.handleMessage(msg);
			}
		};
	}

	private void removeRedundantItem(List<T> list, String word){

        if(list.size()>0&&word!=null&&list.contains(word)){

        }

		// Removes the first element equal to word, if any; elements that are not equal Strings
		// never match.
		list.remove(word);
	}
	
	public void addCompletionListener(CompletionListener con){
		this.listener = con;
	}
	
	public interface CompletionListener {
		public void onSearch(String query, int pid);
	}

	@Override
	public Filter getFilter() {
        return filter;
	}

    public void createNewFilter(){
        filter = new WikiSuggestionFilter();
    }

	public void checkSuggestions(CharSequence prefix){
        checkSuggestions(prefix,settings.getMainLanguageDomain());
	}

    public void checkSuggestions(CharSequence prefix, String langToQury){

        if(prefix==null){
            return;
        }

        // currentSearch is updated even for whitespace-only prefixes, but a request is sent only
        // when the trimmed text is non-empty.
        currentSearch = prefix;
        if(prefix.toString().trim().length()>0){
            Request cmd = controller.buildRequest(3L);
            cmd.setRawQuery(prefix.toString());
            controller.sendCommandToLocalSearchServiceRequestData(cmd);
        }
    }

    public void setHasToBeMatch(boolean hasToBe){
        this.hasToBeBestMatch = hasToBe;
    }

    public void setKeepOldItems(boolean keepOldItems){
        this.keepOriginal = keepOldItems;
    }
}
