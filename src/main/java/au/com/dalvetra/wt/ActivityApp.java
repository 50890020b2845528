package au.com.dalvetra.wt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.dalvetra.app.ui.view.SearchView;

import au.com.dalvetra.wt.ui.activity.ActivityCommon;
import au.com.dalvetra.wt.ui.i.UIPageMain;
import au.com.dalvetra.wt.ui.view.ButtonView;
import au.com.dalvetra.wt.ui.view.InformationView;
import au.com.dalvetra.wt.ui.view.ToolbarLeft;

/**
 * The main activity; the PageAgent gives it PageMain. Started with a search query and its domain
 * (as the featured-feed widget does), it searches that article.
 */
public class ActivityApp extends ActivityCommon {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base checks and processes the extras, then creates the page and its views.
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        UIPageMain page = (UIPageMain) getPage();
        InformationView infoView = page.getMainUi().findViewById(R.id.information_view);
        if (infoView != null) {
            page.setInformationView(infoView);
        }
        final SearchView searchView = getPage().getSearchView();
        searchView.setOnSearchListener(new SearchViewListener(getController(), searchView.getSearchInputView()));
        // the suggestion list's last row searches the typed words in the articles' text
        TextView fullTextRow = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        fullTextRow.setText(R.string.search_full_text);
        fullTextRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String words = searchView.getSearchInputView().getText().toString();
                // as the suggestions above it, from the local engine when offline mode is preferred
                AppSettings settings = getController().getAppSettings();
                if (words.trim().length() > 0) {
                    getController().search(getController().buildRequest(words, settings.getMainLanguageDomain(), 5L, false,
                            settings.isOfflineModePreferred() ? 1 : 0));
                }
            }
        });
        getPage().getSuggestionView().addFooterView(fullTextRow, null, false);
        // the reading-aloud switch and the speak button
        ((ToolbarLeft) findViewById(R.id.toolbar_left)).setupComponents(getController());
        ((ButtonView) findViewById(R.id.button_view)).setupComponents(getController());

        run(savedInstanceState);
        getController().onCreateCheck();
        getController().onFinishActivityCreation();
    }

    /**
     * Whether the intent carries extras this activity acts on: a search query.
     */
    @Override
    protected boolean checkExtras() {
        Bundle bd = getIntent().getExtras();
        return bd != null && bd.getString(Constants.SEARCH_QUERY_STRING) != null;
    }

    /**
     * Searches the query of the intent in its domain (the main Wikipedia when none is given).
     */
    @Override
    protected void processExtras() {
        Bundle bd = getIntent().getExtras();
        Controller controller = getController();
        String query = bd.getString(Constants.SEARCH_QUERY_STRING);
        String domain = bd.getString(Constants.SEARCH_QUERY_DOMAIN);
        if (domain == null) {
            domain = controller.getAppSettings().getMainLanguageDomain();
        }
        // Consumed, so a recreated activity does not search again.
        getIntent().removeExtra(Constants.SEARCH_QUERY_STRING);
        controller.search(query, domain);
    }

    /**
     * Runs once the page is set up; subclasses add their own start-up work here.
     */
    protected void run(Bundle savedInstanceState) {
    }
}
