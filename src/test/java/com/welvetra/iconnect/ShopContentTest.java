/*
 * Drives CloudActivity under Robolectric against a local CloudServer to check the shop and article
 * tabs, the search page opened by focusing the search box, the collection screen and the two video
 * screens. setUp resets CloudActivity's static content and isContent, starts the server and builds
 * the activity. tearDown destroys the activity unless the test already did, then stops the server.
 * The helpers find pages by walking the whole fragment tree and poll with Stands.waitFor, because
 * server replies arrive on OkHttp threads. Several tests hold replies on a CountDownLatch through
 * cloud.holds, leave the screen, release them and compare the crash-log count before and after.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welvetra.iconnect.ui.content.ContentFragment;
import com.welvetra.iconnect.ui.shop.ShopFragment;
import com.welvetra.iconnect.ui.shop.ShopRecommendFragment;
import com.welvetra.iconnect.utils.OkhttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.CloudServer;
import xyz.doikki.videoplayer.player.VideoView;

/** CloudActivity's shop and content tabs and the search between them, the collection, the video player. */
@RunWith(RobolectricTestRunner.class)
public class ShopContentTest {

    /**
     * Server for the current test; tests change its lists only while holding its monitor, since it
     * answers from other threads.
     */
    private CloudServer cloud;
    /**
     * Drives the activity's lifecycle; recreate() swaps in a new instance, so the activity field
     * has to be read again afterwards.
     */
    private ActivityController<CloudActivity> controller;
    private CloudActivity activity;

    @Before
    public void setUp() {
        // Stands.cloud also sets the iconnect.server system property, so this must run before the
        // activity is built for the app to reach this server.
        cloud = Stands.cloud();
        // These statics outlive one test, so they are reset to keep one test's search word or tab
        // choice out of the next.
        CloudActivity.content = "";
        CloudActivity.isContent = false;
        // Set before the activity is built, so its first layout already runs in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // 手机: 搜索框显示时不自动获得焦点
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The test for closed screens destroys the activity itself, and destroying it a second
        // time would fail.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        cloud.stop();
    }

    /**
     * Selects a bottom-navigation item the same way a tap on it would.
     */
    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.cloud_nav_view)).setSelectedItemId(id);
    }

    /** The view of the page of that type now on screen, once its list (id) has at least n rows. */
    private <T extends Fragment> View page(Class<T> type, int list, int n) {
        // A one-element array lets the polling lambda hand its match back out.
        View[] found = new View[1];
        // Polls until a shown fragment of the type has an adapter view with at least n rows; with
        // n = 0 it only waits for the view, and if several match, the last in fragments() order
        // wins.
        Stands.waitFor(type.getSimpleName(), () -> {
            for (Fragment f : fragments()) {
                // isShown() skips pages whose view is attached but hidden, such as an unselected
                // tab, so only the page on screen is taken.
                if (type.isInstance(f) && f.getView() != null && f.getView().isShown()
                        && ((AdapterView<?>) f.getView().findViewById(list)).getCount() >= n) found[0] = f.getView();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Every fragment of the screen, the pages inside the tabs included. */
    private List<Fragment> fragments() {
        // Starts from the activity's top-level fragments.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        // The list grows while it is walked, so the children of children are reached as well.
        for (int i = 0; i < all.size(); i++) {
            // Only added fragments are asked for their child manager, because androidx throws when
            // a fragment without a host is asked for one.
            if (all.get(i).isAdded()) all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return all;
    }

    /**
     * Used to check that coming back from the search page leaves a single copy of a page.
     */
    private long count(Class<? extends Fragment> type) {
        return fragments().stream().filter(type::isInstance).count();
    }

    /** Lets the held replies go, and checks that none that lands on a screen already left crashes the app. */
    private void releaseWithoutACrash(CountDownLatch hold, int crashes) throws InterruptedException {
        // One countDown frees every call that waits on this latch at the same moment.
        hold.countDown();
        // Waits until OkHttp has no running call, so each released reply has been handled.
        Stands.settle();
        Thread.sleep(300); // the crash handler runs after OkHttp counts the call done
        // The condition is always true, so this idles the main looper exactly once and runs the
        // work the replies posted.
        Stands.waitFor("the queued work", () -> true);
        // The app's crash handler writes one log per uncaught exception, so an unchanged count
        // means no late reply threw.
        assertEquals(crashes, Stands.crashLogs());
    }

    /**
     * Reads the text of a TextView found by id under v.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins the group tab titles with commas, for example "Recommended,Controllers,Solar
     * panels,Batteries".
     */
    private String tabs() {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) s.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        return s.toString();
    }

    /**
     * Counts the server's recommended items whose lowercased title and keywords contain word. An
     * empty word matches every recommended item, and callers pass lowercase words such as "mppt".
     */
    private static long recommended(List<CloudServer.Item> items, String word) {
        return items.stream().filter(i -> i.recommend && (i.title + i.keywords).toLowerCase().contains(word)).count();
    }

    /** The search page, once its hot words are in (a reply landing after it has gone would crash the app). */
    private ViewGroup hotWords() {
        // Waits until the hot-word layout exists and holds one child per hot word the server has.
        Stands.waitFor("the hot words", () -> activity.findViewById(R.id.autoWrapLayout) != null
                && ((ViewGroup) activity.findViewById(R.id.autoWrapLayout)).getChildCount() == cloud.hotWordsEnglish.size());
        return activity.findViewById(R.id.autoWrapLayout);
    }

    /**
     * Index 0 is the Recommended tab, and the group tabs follow in server order.
     */
    private void groupTab(int i) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(i).select();
    }

    @Test
    public void shopShowsGroupTabsRecommendAndAGroupWithBannerAndSectionsAndAGoodOpensItsPage() {
        // Opening the shop shows the recommend page first.
        tab(R.id.navigation_shop);
        View recommend = page(ShopRecommendFragment.class, R.id.gv_content, 1);
        assertEquals("Shop", text(activity.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertEquals("Recommended,Controllers,Solar panels,Batteries", tabs());
        // With an empty word, the grid is expected to hold every recommended good.
        assertEquals(recommended(cloud.goods, ""), ((GridView) recommend.findViewById(R.id.gv_content)).getCount());

        // Tab 1 is the first group, Controllers, which is expected to have two sections.
        groupTab(1);
        View group = page(ShopFragment.class, R.id.lv_shop, 2);
        // The banner's dot row gets one child per photo, so waiting on it waits for the banner
        // reply.
        Stands.waitFor("the banner", () -> ((ViewGroup) group.findViewById(R.id.ll_bottom)).getChildCount() == cloud.bannerPhotos.size());
        assertEquals(View.VISIBLE, group.findViewById(R.id.rl_advertise).getVisibility());
        assertEquals(cloud.bannerPhotos.size(), ((ViewPager) group.findViewById(R.id.vp_images)).getAdapter().getCount());
        ListView sections = group.findViewById(R.id.lv_shop);
        assertEquals(2, sections.getCount());
        // The first row is the first section, and its inner grid holds that section's goods.
        View row = sections.getChildAt(0);
        assertEquals("MPPT controllers", text(row, R.id.tv_title));
        GridView goods = row.findViewById(R.id.gv_shop);
        // Clicking the first good is expected to start WebActivity with the good's title and page.
        goods.performItemClick(goods.getChildAt(0), 0, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("MPPT controller 20A", web.getStringExtra("title"));
        // Only the prefix up to "&cen=1&t=" is checked, because the t value changes from run to
        // run; the URL is also the failure message.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(cloud.page("goods-1", "MPPT controller 20A") + "&cen=1&t="));
    }

    @Test
    public void backOnTheShopAfterTheGroupsChangedOpensTheGroupOfTheTab() {
        // The recommend page must be loaded before the groups on the server change.
        tab(R.id.navigation_shop);
        page(ShopRecommendFragment.class, R.id.gv_content, 1);
        synchronized (cloud) {
            // Drops the Controllers group, so the next groups reply has one tab fewer.
            cloud.shopGroups.remove(1);
        }
        // Focusing the search box leaves the shop for the search page.
        activity.findViewById(R.id.et_search).requestFocus();
        hotWords();
        // Coming back reloads the groups, so the tabs are expected to show the new list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Stands.waitFor("the new tabs", () -> tabs().equals("Recommended,Solar panels,Batteries"));
        // Only one recommend page may exist after coming back, not one per visit.
        assertEquals(1, count(ShopRecommendFragment.class));
        groupTab(1);
        // Tab 1 is now Solar panels, whose first section is "Mono panels".
        View group = page(ShopFragment.class, R.id.lv_shop, 1);
        assertEquals("Mono panels", text(((ListView) group.findViewById(R.id.lv_shop)).getChildAt(0), R.id.tv_title));
    }

    @Test
    public void aGroupPageThatLoadsItsBannerAgainOpensTheNewLinks() {
        // Loads the recommend page, then the first group page, before its banner links are
        // changed.
        tab(R.id.navigation_shop);
        page(ShopRecommendFragment.class, R.id.gv_content, 1);
        groupTab(1);
        page(ShopFragment.class, R.id.lv_shop, 1);
        Fragment shop = fragments().stream().filter(f -> f instanceof ShopFragment).findFirst().get();
        synchronized (cloud) {
            // Rewrites each banner link on the server so that the new links differ from the ones
            // the page already has.
            cloud.bannerDetails.replaceAll(u -> u.replace("/banner-", "/sale-"));
        }
        // Detaching and attaching destroys and rebuilds the fragment's view, which makes it fetch
        // its banner again.
        shop.getParentFragmentManager().beginTransaction().detach(shop).commitNow();
        shop.getParentFragmentManager().beginTransaction().attach(shop).commitNow();
        ViewPager pager = shop.getView().findViewById(R.id.vp_images);
        // The tap is retried in each polling round, because the new banner reply may land after
        // the first tries; each round sends a down and an up at (10,10).
        Stands.waitFor("a banner tap to open the new links", () -> {
            if (pager.getAdapter() == null) return false;
            long now = SystemClock.uptimeMillis();
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            Intent web = shadowOf(activity).getNextStartedActivity();
            // Succeeds only once a tap opens a link from the rewritten set.
            return web != null && web.getStringExtra("url").contains("/page/sale-");
        });
    }

    @Test
    public void backOnTheArticlesKeepsOnlyTheNewPages() {
        // The article page needs three rows before the search page is opened.
        tab(R.id.navigation_content);
        page(ContentFragment.class, R.id.gv_content, 3);
        // The article tab has no search-box path here, so the test navigates through
        // CloudActivity's static NavController.
        CloudActivity.navController.navigate(R.id.action_navigation_content_to_navigation_search);
        hotWords();
        activity.getOnBackPressedDispatcher().onBackPressed();
        page(ContentFragment.class, R.id.gv_content, 3);
        // Coming back must leave a single article page.
        assertEquals(1, count(ContentFragment.class));
    }

    @Test
    public void theShopAndArticlePagesComeBackWithTheirGroupWhenTheActivityIsRecreated() {
        // Visits the article tab first, so that both tab pages exist before the activity is
        // recreated.
        tab(R.id.navigation_content);
        page(ContentFragment.class, R.id.gv_content, 3);
        tab(R.id.navigation_shop);
        page(ShopRecommendFragment.class, R.id.gv_content, 1);
        groupTab(1);
        page(ShopFragment.class, R.id.lv_shop, 2);
        // recreate() saves state, destroys the activity and builds a new one from that state.
        controller.recreate();
        activity = controller.get();
        // The group page is expected back on tab 1 with its two sections.
        View group = page(ShopFragment.class, R.id.lv_shop, 2);
        assertEquals("MPPT controllers", text(((ListView) group.findViewById(R.id.lv_shop)).getChildAt(0), R.id.tv_title));
    }

    @Test
    public void aTapOnABannerPageThatHasNoLinkOpensNothing() {
        synchronized (cloud) {
            // Removing the last link leaves the last banner photo with no link.
            cloud.bannerDetails.remove(cloud.bannerDetails.size() - 1);
        }
        tab(R.id.navigation_shop);
        View recommend = page(ShopRecommendFragment.class, R.id.gv_content, 1);
        Stands.waitFor("the banner", () -> ((ViewGroup) recommend.findViewById(R.id.ll_bottom)).getChildCount() == cloud.bannerPhotos.size());
        ViewPager pager = recommend.findViewById(R.id.vp_images);
        // Moves the pager to the last photo, the one that has no link now.
        pager.setCurrentItem(cloud.bannerPhotos.size() - 1);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // A tap on that photo must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void repliesLandingAfterTheUserLeftTheShopSearchOrArticlesDoNotCrash() throws Exception {
        // Earlier tests may already have written crash logs, so only the change is compared.
        int crashes = Stands.crashLogs();
        CountDownLatch hold = new CountDownLatch(1);
        // The groups, hot words and article groups calls all wait on the same latch.
        for (String api : new String[]{"app/allGroupShop", "app/hotSearch", "app/allContentGroup"}) cloud.holds.put(api, hold);
        tab(R.id.navigation_shop);
        // The shop and article pages both show fragment_contain, so it shows when each has opened.
        Stands.waitFor("the shop", () -> activity.findViewById(R.id.fragment_contain) != null);
        // Focusing the search box opens the search page, whose hot words call is held.
        activity.findViewById(R.id.et_search).requestFocus();
        Stands.waitFor("the search page", () -> activity.findViewById(R.id.autoWrapLayout) != null);
        tab(R.id.navigation_content);
        Stands.waitFor("the articles", () -> activity.findViewById(R.id.fragment_contain) != null);
        tab(R.id.navigation_design);
        // The design page has no fragment_contain, so its absence shows that the earlier screens
        // have gone.
        Stands.waitFor("the design page", () -> activity.findViewById(R.id.fragment_contain) == null);
        releaseWithoutACrash(hold, crashes);
    }

    @Test
    public void listRepliesLandingAfterTheScreensClosedDoNotCrash() throws Exception {
        int crashes = Stands.crashLogs();
        CountDownLatch hold = new CountDownLatch(1);
        // Holds the calls that fill the goods, article and collection lists.
        for (String api : new String[]{"app/listGroupGoods", "app/listContent", "app/myCollection"}) cloud.holds.put(api, hold);
        tab(R.id.navigation_shop);
        // n = 0 because the held list reply cannot have arrived yet; this only waits for the page.
        page(ShopRecommendFragment.class, R.id.gv_content, 0);
        groupTab(1);
        page(ShopFragment.class, R.id.lv_shop, 0);
        tab(R.id.navigation_content);
        page(ContentFragment.class, R.id.gv_content, 0);
        // Destroys the main activity while its list calls are still held.
        controller.pause().stop().destroy();
        // Builds and destroys a CollectionActivity, so its collection call is also in flight with
        // no screen left.
        Robolectric.buildActivity(CollectionActivity.class).setup().pause().stop().destroy();
        releaseWithoutACrash(hold, crashes);
    }

    @Test
    public void anArticleListWhoseViewGoesAsItsReplyLandsDoesNotCrash() throws Exception {
        // Holds the article list call, so that its reply can be released just before the page's
        // view is removed.
        CountDownLatch hold = new CountDownLatch(1);
        cloud.holds.put("app/listContent", hold);
        tab(R.id.navigation_content);
        page(ContentFragment.class, R.id.gv_content, 0);
        Fragment articles = fragments().stream().filter(f -> f instanceof ContentFragment).findFirst().get();
        // From here the reply is handled on an OkHttp thread, and its UI work is posted to the
        // main looper.
        hold.countDown();
        while (OkhttpUtil.getInstance().dispatcher().runningCallsCount() > 0) Thread.sleep(10); // its UI work is queued
        // The page's view goes away after that work is queued but before it runs.
        articles.getParentFragmentManager().beginTransaction().detach(articles).commitNow();
        // Runs the queued work against the removed view; the test passes if nothing thrown on the
        // looper reaches it.
        Stands.settle();
    }

    @Test
    public void contentListsArticlesAndATapOpensTheDetailWithPageTitleDescriptionAndVideo() {
        tab(R.id.navigation_content);
        // Waits for the three article rows that the title check below reads.
        View list = page(ContentFragment.class, R.id.gv_content, 3);
        assertEquals("Articles", text(activity.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertEquals("Recommended,News,Guides", tabs());
        GridView grid = list.findViewById(R.id.gv_content);
        // The grid is expected to hold every recommended article.
        assertEquals(recommended(cloud.contents, ""), grid.getCount());
        assertEquals("Battery care in winter", text(grid.getChildAt(2), R.id.tv_title));
        // The third row is "Battery care in winter", the article with a video.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Only the prefix is checked, because the t value varies.
        assertTrue(detail.getStringExtra("url").startsWith(cloud.page("content-4", "Battery care in winter") + "&cen=1&t="));
        assertEquals("Battery care in winter", detail.getStringExtra("title"));
        assertEquals("A short video on cold-weather charging.", detail.getStringExtra("description"));
        assertEquals(cloud.baseUrl() + "battery/file/video.mp4", detail.getStringExtra("video"));
        // Opens the detail screen from the same intent and waits for its video to play.
        ContentDetailActivity shown = playsAndShows(ContentDetailActivity.class, detail, detail.getStringExtra("video"), "Battery care in winter",
                "A short video on cold-weather charging.");
        // The detail WebView must load the exact URL it was given.
        assertEquals(detail.getStringExtra("url"), shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private <A extends Activity> A playsAndShows(Class<A> type, Intent intent, String video, String title, String description) {
        // Registers the video URL with Robolectric's shadow media player as a 60 000 ms clip that
        // prepares with no delay, so the player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Builds the screen from the given intent and resumes it.
        A player = Robolectric.buildActivity(type, intent).setup().get();
        VideoView view = player.findViewById(R.id.video_view);
        // Waits until the VideoView reports that it is playing.
        Stands.waitFor("the video playing", view::isPlaying);
        assertEquals(title, text(view, R.id.title));
        // The description sits outside the video view, so it is looked up from the content root.
        assertEquals(description, text(player.findViewById(android.R.id.content), R.id.tvDescription));
        return player;
    }

    @Test
    public void aHotWordFiltersTheShopAndATypedQueryWithTheSearchKeyFiltersTheContent() {
        // The shop must be loaded before the search box is focused.
        tab(R.id.navigation_shop);
        page(ShopRecommendFragment.class, R.id.gv_content, 1);
        EditText search = activity.findViewById(R.id.et_search);
        search.requestFocus();
        ViewGroup words = hotWords();
        // The fourth hot word is expected to be "MPPT".
        assertEquals("MPPT", ((TextView) words.getChildAt(3)).getText().toString());
        // Clicking a hot word is expected to fill the search box and go back to the shop filtered
        // by that word.
        words.getChildAt(3).performClick();
        GridView goods = page(ShopRecommendFragment.class, R.id.gv_content, 1).findViewById(R.id.gv_content);
        assertEquals("MPPT", search.getText().toString());
        // The grid must settle to the recommended goods whose title or keywords contain "mppt".
        Stands.waitFor("the filtered goods", () -> goods.getCount() == recommended(cloud.goods, "mppt"));
        assertEquals("MPPT controller 20A", text(goods.getChildAt(0), R.id.tv_title));

        tab(R.id.navigation_content);
        page(ContentFragment.class, R.id.gv_content, 3);
        // Opens the search page from the article tab through the NavController, as the shop test
        // does with the search box.
        CloudActivity.navController.navigate(R.id.action_navigation_content_to_navigation_search);
        hotWords();
        // The same EditText object is used, so the search box is expected to stay in the toolbar
        // across the pages.
        search.setText("winter");
        // The search key submits the typed word, and the article page is then expected to show
        // only matching articles.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView articles = page(ContentFragment.class, R.id.gv_content, 1).findViewById(R.id.gv_content);
        // Only the recommended articles containing "winter" should remain.
        Stands.waitFor("the filtered articles", () -> articles.getCount() == recommended(cloud.contents, "winter"));
        assertEquals("Battery care in winter", text(articles.getChildAt(0), R.id.tv_title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so the long word wraps
    public void aHotWordTooLongForOneLineTakesTwoAndTheNextWordStartsBelowIt() {
        synchronized (cloud) {
            // Inserts a long word at index 2, before the fourth word, so the layout must wrap
            // around it.
            cloud.hotWordsEnglish.add(2, "Charge controllers for boats, cabins and vans, with Bluetooth and Wi-Fi");
        }
        tab(R.id.navigation_shop);
        page(ShopRecommendFragment.class, R.id.gv_content, 1);
        activity.findViewById(R.id.et_search).requestFocus();
        ViewGroup words = hotWords();
        // Idles once more so that the layout pass after the hot words arrive has run.
        shadowOf(Looper.getMainLooper()).idle();
        View tall = words.getChildAt(2), next = words.getChildAt(3);
        // The long word takes two lines, so it is taller than the word after it.
        assertTrue(tall.getHeight() > next.getHeight());
        // The next word starts directly below the long one, with no gap and no overlap.
        assertEquals(tall.getBottom(), next.getTop());
    }

    @Test
    public void collectionShowsTheSavedGoodsAndArticlesOfTheSignedInUser() {
        // Stores the user's id and token the way a login does, so the collection call is made as
        // that user.
        Stands.signIn(cloud, "demo");
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        assertEquals("My collection", text(collection.findViewById(R.id.toolbar), R.id.toolbar_title));
        TabLayout tabs = collection.findViewById(R.id.tabLayout);
        assertEquals("Goods", tabs.getTabAt(0).getText().toString());
        assertEquals("Articles", tabs.getTabAt(1).getText().toString());
        GridView goods = collection.findViewById(R.id.gv_shop), articles = collection.findViewById(R.id.gv_content);
        // The signed-in user is expected to have two saved goods and one saved article.
        Stands.waitFor("the saved items", () -> goods.getCount() == 2 && articles.getCount() == 1);
        assertEquals("MPPT controller 20A", text(goods.getChildAt(0), R.id.tv_title));
        assertEquals("Mono solar panel 100W", text(goods.getChildAt(1), R.id.tv_title));
        assertEquals("How to size a solar system", text(articles.getChildAt(0), R.id.tv_title));
        // Clicking the second good is expected to open its page in WebActivity.
        goods.performItemClick(goods.getChildAt(1), 1, 1);
        Intent web = shadowOf(collection).getNextStartedActivity();
        assertEquals("Mono solar panel 100W", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").startsWith(cloud.page("goods-4", "Mono solar panel 100W") + "&cen=1&t="));
    }

    @Test
    public void videoActivityPlaysTheUrlItIsGiven() {
        // The video URL is on the same server as the article video above.
        String video = cloud.baseUrl() + "battery/file/video.mp4";
        Intent intent = new Intent(activity, VideoActivity.class).putExtra("url", video)
                .putExtra("title", "Winter care").putExtra("description", "Charging in the cold.");
        // The extras url, title and description are what VideoActivity is expected to play and
        // show.
        VideoActivity player = playsAndShows(VideoActivity.class, intent, video, "Winter care", "Charging in the cold.");
        assertEquals("Video", text(player.findViewById(R.id.toolbar), R.id.toolbar_title));
    }
}
