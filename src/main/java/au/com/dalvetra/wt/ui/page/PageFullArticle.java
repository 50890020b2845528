/*
 * Shows one wiki article in a web view inside a page with a colored toolbar. The controller's
 * parcel is read in bindData and turned into a page and request in onActivityStart. showPage then
 * either displays HTML the page already has or starts a background parsing task, after which
 * displayFullArticle builds HTML from sections if needed and hands the page to the article view.
 * Language links load separately, and their message unlocks the right drawer. Menu items for
 * share, search, refresh, find and expand/collapse all act on the current page.
 */
package au.com.dalvetra.wt.ui.page;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import au.com.dalvetra.wiki.wiki.ArticleParsingInterface;
import au.com.dalvetra.wiki.wiki.ArticleParsingThread;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.TaskCaller;
import au.com.dalvetra.wiki.wiki.WikiApi;
import au.com.dalvetra.wiki.wiki.WikiHtml;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.AppSettings;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.R;
import au.com.dalvetra.wt.ui.view.WikiArticlePage;
import au.com.dalvetra.wt.web.WikiPageLangLinkLoader;

public class PageFullArticle extends PageColorfulToolbar
    implements ArticleParsingInterface, TaskCaller {

  private static final String LOG_TAG = PageFullArticle.class.getSimpleName();

  private Request currentRequest;
  private WikiPage currentPage;

  private ViewGroup articleContainer;
  private WikiArticlePage articleView;
  /**
   * Parcel from the controller; onActivityStart accepts a String, WikiPage or Request, and any
   * other value leaves no page.
   */
  private Object data;

  /**
   * Built in startFullArticleLoadingThread and executed by run(), which calls its run method
   * directly on the calling thread rather than starting it.
   */
  private ArticleParsingThread parsingThread;

  /* name under which the JavaScript interface is exposed to the web view */
  private static final String JS_INTERFACE = "tyokiieJava";

  /**
   * Reaches the web view only after addJavaScriptInterfaceToWebView is called.
   */
  private PageToJavaScriptInterface javaScriptInterface = new PageToJavaScriptInterface();

  public PageFullArticle(Controller controller, Activity activity) {
    super(controller, activity);
    setMessageReceiverRequired(true);
    setSubpage(true);
    this.setContentViewResId(R.layout.page_full_article);
    setShowTitleInToolbar(true);
  }

  public WikiArticlePage getArticleView() {
    return articleView;
  }

  public void setArticleView(WikiArticlePage articleView) {
    this.articleView = articleView;
  }

  @Override
  public void bindData() {
    super.bindData();

    // Cleared so that onActivityStart derives the page only from the parcel fetched here.
    currentPage = null;
    data = getController().getParcel();
  }

  @Override
  public void setupComponents() {
    super.setupComponents();

    articleContainer = (ViewGroup) this.mainView.findViewById(R.id.article_container);
    articleView = (WikiArticlePage) this.mainView.findViewById(R.id.article_view);
    articleView.setupComponents(getController());
  }

  public boolean isFullPageViewReady() {
    return articleView != null;
  }

  public void loadUrl(String pageUrl) {
    articleView.loadUrl(pageUrl);
  }

  @Override
  protected boolean checkIfOfflineColorIndicatorOn() {
    // False until a page has been set.
    return currentPage != null && currentPage.getFromSource() == 1;
  }

  public void showFullArticle(final WikiPage wikiPage) {
    articleView.displayArticle(wikiPage);
  }

  public void onLoadingFullArticle() {
    articleView.showProgressBar();
  }

  public void loadArticlePage(WikiPage wikiPage) {
    articleView.displayArticle(wikiPage);
  }

  @Override
  public void onActivityStart() {

    // A String becomes a new WikiPage, and a Request supplies both request and page; null or any
    // other type leaves currentPage null, and the page finishes below.
    if (data instanceof String) {
      currentPage = new WikiPage((String) data);
    } else if (data instanceof WikiPage) {
      currentPage = (WikiPage) data;
    } else if (data instanceof Request) {
      currentRequest = (Request) data;
      currentPage = currentRequest.getPage();
    }

    if (currentPage == null) {
      finish();
      return;
    }

    // String and WikiPage parcels carry no request, so one is built; isLangLinksRequired is read
    // from it further down.
    if (currentRequest == null) {
      currentRequest = getController().buildRequest(currentPage);
    }

    // Reached only when a page exists; the finishing path returns before the superclass start
    // runs.
    super.onActivityStart();

    showPage();
    // Language links are fetched only when the request asks for them and the page has a title;
    // handleMessageLanguageLinksLoaded later unlocks the drawer.
    if (currentRequest.isLangLinksRequired() && currentPage.getTitle() != null) {
      WikiPageLangLinkLoader.load(this, currentPage, null, currentPage.getDomain());
    }
  }

  /**
   * Acts only when the page already has full text, so the call below displays at once unless the
   * text format is 0.
   */
  public void loadFullArticleIfNeeded(String title) {
    if (currentPage.hasFullText()) {
      startFullArticleLoadingThread(title);
    }
  }

  public void startFullArticleLoadingThread(String title) {
    // Network and parse path: no full text, or text in format 0; anything else is displayed
    // immediately.
    if (!this.currentPage.hasFullText()
        || this.currentPage.getTextFormat() == 0) {

      // there is no WikiText, need to go to the Internet to retrieve

      // alternatively, if we have existing wikiText but it was incompatible
      // format then we retrieve wiki text again from the Internet
      AppSettings settings = getController().getAppSettings();

      // Gives the page a request; shareCurrentPage later reads its response code.
      if (this.currentPage.getRequest() == null) {
        Request request = getController().buildRequest(this.currentPage);
        this.currentPage.setRequest(request);
      }

      // A null title falls back to the page's own title, and an empty domain falls back to the
      // settings' default domain.
      String pageTitle = title;
      if (pageTitle == null) {
        pageTitle = this.currentPage.getTitle();
      }
      String domain = this.currentPage.getDomain();
      if (domain.length() <= 0) {
        domain = settings.getDefaultDomain();
      }
      // The parser reports back to this page and receives the locale's country code and any text
      // the page already holds.
      parsingThread =
          new ArticleParsingThread(
              this,
              pageTitle,
              this.currentPage,
              domain,
              settings.getLocale().getCountry(),
              this.currentPage.getText());

      // run() below executes the parser; onPageBackgroundTaskFinished then hides progress and
      // displays the article.
      startBackgroundTask();
    } else {

      displayFullArticle();
    }
  }

  @Override
  protected void createMenu(MenuInflater inflater, Menu menu) {
    super.createMenu(inflater, menu);

    inflater.inflate(R.menu.menu_full_article, menu);
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    int menuId = menuItem.getItemId();

    if (menuId == R.id.menuItemFindOnPage) {
      getArticleView().invokeFindOnPage();
    } else if (menuId == R.id.menuItemExpandOrCollapse) {
      getArticleView().expandOrCollapsePage();
    }

    // Find and expand/collapse still fall through to the superclass, and its return value is what
    // gets returned.
    return super.onMenuItemClick(menuItem);
  }

  @Override
  public void run() {
    this.parsingThread.run();
  }

  private void onFullArticleViewReady() {
    if (getArticleView() == null) {
      return;
    }

    loadDefaultPage();
  }

  /**
   * Loads the resource manager's default page, but only when the page is ready and the article
   * view exists.
   */
  private void loadDefaultPage() {
    final WikiPage defaultPage = getController().getResourceManager().getDefaultPage();

    if (isReady() && isFullPageViewReady()) {

      loadArticlePage(defaultPage);
    }
  }

  public void displayFullArticle() {
    // HTML is generated from sections only when none exists and there is at least one section;
    // otherwise the page is shown as is.
    if (this.currentPage.getHtml() == null && currentPage.getSectionSize() > 0) {
      this.currentPage.setHtml(new WikiHtml().toHtml(this.currentPage));
    }

    showFullArticle(this.currentPage);

    Log.d(LOG_TAG, "Page Url: " + currentPage.getUrl());

    // Only loaded pages are recorded as viewed in history.
    if (currentPage.isLoaded()) {
      getController().getHistory().setViewed(currentPage);
    }
  }

  @Override
  public void onProgressChanged(int newProgress) {}

  @Override
  protected void onPageBackgroundTaskFinished(int actionId, Object param) {
    super.onPageBackgroundTaskFinished(actionId, param);

    // Whatever the action id, progress is hidden and the current page is displayed.
    hideProgressBar();

    displayFullArticle();
  }

  @Override
  public void onFinishParsing(WikiPage wikiPage) {
  }

  @Override
  public void onResourceAvailable() {
  }

  @Override
  public void onParsingError(String errMsg) {
    // A null message is logged as a fixed placeholder text.
    Log.e(LOG_TAG, errMsg == null ? "Unknown error happened" : errMsg);
  }

  @Override
  public void onError() {
  }

  @Override
  protected void prepareMenu(Menu menu) {
    super.prepareMenu(menu);

    showNavigationIconOnDrawers(false);

    getAppMenu().onFullArticleViewShowing();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == R.id.menuItemShare) {
      shareCurrentPage();
      return true;
    } else if (itemId == R.id.menuItemSearch) {
      promptSearchInMainPage();
      return true;
    } else if (itemId == R.id.menuItemRefresh) {
      refreshPage();
      return true;
    } else {
      return super.onOptionsItemSelected(menuItem);
    }
  }

  private void promptSearchInMainPage() {
    getController().getUi().gotoMainPage();
    finish();
  }

  private void refreshPage() {
    // The history entry is cleared and the page reset before showPage; if the reset leaves no
    // HTML, showPage starts the loading task.
    getController().getHistory().clearHistory(currentPage);
    currentPage.reset();
    showPage();
  }

  public void shareCurrentPage() {
    if (currentPage == null) return;

    // Sharing happens only when the page has a request whose response code is not 404; the text is
    // the abstract, a newline, and the article URL when a title exists.
    if (currentPage.getRequest() != null
        && currentPage.getRequest().getResponseCode() != 404) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      shareIntent.setType("text/plain");
      String shareText = currentPage.getAbstract() + " \n" + (currentPage.getTitle() == null ? ""
      : WikiApi.getInstance()
          .getApiConfig()
          .buildWikipediaUrlWithTitle(currentPage.getDomain(), currentPage.getTitle()));

      shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentPage.getTitle());
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      getActivity().startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
  }

  /**
   * Methods the web view's JavaScript can call; Android invokes them on a background thread, not
   * the UI thread, and the two callbacks forward to the page's handlers.
   */
  public class PageToJavaScriptInterface {

    @Override
    @JavascriptInterface
    public String toString() {
      return JS_INTERFACE;
    }

    @JavascriptInterface
    public void onReceiveMessageFromServer(String message) {
      PageFullArticle.this.onReceiveMessage(message);
    }

    @JavascriptInterface
    public void onWindowLoad() {
      PageFullArticle.this.onWebViewDocumentLoad();
    }
  }

  private void onReceiveMessage(String message) {
  }

  private void onWebViewDocumentLoad() {
  }

  @Override
  public void displaySearchSearchResult(Request request) {
    showFullArticle(request.getPage());
  }

  @Override
  protected boolean onHomeButtonClick() {
    // Always reports the click as handled, falling back to a back press when the superclass does
    // not handle it.
    if (super.onHomeButtonClick()) {
      return true;
    } else {
      onBackPressed();
      return true;
    }
  }

  @Override
  public void onPreStarting() {
    // Goes through the override below, which also shows the page title.
    showProgressBar(-1);
  }

  @Override
  public void onFinished() {
    // Nothing happens once the activity is finishing; otherwise loading continues with the current
    // title.
    if (getActivity().isFinishing()) {
      return;
    }

    hideProgressBar();
    startFullArticleLoadingThread(currentPage.getTitle());
  }

  @Override
  public void handleRequest(Request request) {
    super.handleRequest(request);

    // A new request replaces both the current request and its page.
    currentRequest = request;
    currentPage = request.getPage();

    showPage();
  }

  private void showPage() {
    setPageTitleOnToolbar(currentPage.getTitle());

    // Existing HTML is shown directly; otherwise the loading task fetches or parses it.
    if (currentPage.getHtml() != null) {
      displayFullArticle();
    } else {
      startFullArticleLoadingThread(currentPage.getTitle());
    }
  }

  @Override
  public void showProgressBar(int titleResId) {
    super.showProgressBar(titleResId);

    // After the resource-id version, a second call shows the title with an ellipsis appended, e.g.
    // "Sydney" becomes "Sydney ...".
    showProgressBar(currentPage.getTitle() + " ...");
  }

  @Override
  protected void handleMessageFullArticleLoaded(String title, int pageIndex) {
    showPage();
  }

  @Override
  protected void handleMessageLanguageLinksLoaded() {
    super.handleMessageLanguageLinksLoaded();
    // The listener is built from the current page before the drawer is unlocked.
    createRightDrawerOnLangLinkClickListener(currentPage);
    unlockRightDrawer();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Both drawers start locked; the right one opens when the language links arrive.
    lockLeftDrawer();
    lockRightDrawer();
  }

  public void addJavaScriptInterfaceToWebView() {
    // Must follow setupComponents, because articleView is null until then.
    articleView.getArticleWebView().addJavascriptInterface(javaScriptInterface, JS_INTERFACE);
  }
}
