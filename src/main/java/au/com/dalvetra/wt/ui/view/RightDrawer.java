/*
 * Shows one of two lists: a single loading line with taps turned off, or the page's language links
 * with a listener that closes the drawer and hands the tapped link to the controller.
 * showLoadingLanguageLinksInfo covers the wait, and createOnLangLinkClickListener replaces that
 * list once the page is known.
 */
package au.com.dalvetra.wt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.drawerlayout.widget.DrawerLayout;

import au.com.dalvetra.wiki.wiki.PageLang;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The language-link drawer: the current article in other languages; a tap opens that one.
 */
public class RightDrawer extends Drawer {

    public RightDrawer(Context context) {
        super(context);
        init();
    }

    public RightDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        isLeftDrawer = false;
    }

    private void setLabels(List<String> labels) {
        mainList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
    }

    public void showLoadingLanguageLinksInfo() {
        // Cleared so that a tap on the loading line does nothing.
        mainList.setOnItemClickListener(null);
        setLabels(Collections.singletonList(getContext().getString(R.string.loading_language_links)));
    }

    /**
     * Lists the page's language links as "language: title".
     */
    public void createOnLangLinkClickListener(final Controller controller, WikiPage page) {
        final List<PageLang> links = new ArrayList<PageLang>();
        // A null page or a null link list leaves both lists empty.
        if (page != null && page.getLangLinks() != null) {
            for (Object link : page.getLangLinks()) {
                // Every element must be a PageLang, or this cast throws.
                links.add((PageLang) link);
            }
        }

        List<String> labels = new ArrayList<String>();
        for (PageLang link : links) {
            String name = controller.getWikiLanguageNameByCode(link.getLangCode());
            // Falls back to the raw code: code "xx" with no known name and title "T" gives "xx:
            // T".
            labels.add((name != null ? name : link.getLangCode()) + ": " + link.getTitle());
        }
        setLabels(labels);

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getParent() instanceof DrawerLayout) {
                    ((DrawerLayout) getParent()).closeDrawer(RightDrawer.this);
                }
                // links is built in label order, so the position picks the tapped link.
                controller.onLanguageLinkClick(links.get(position));
            }
        });
    }
}
