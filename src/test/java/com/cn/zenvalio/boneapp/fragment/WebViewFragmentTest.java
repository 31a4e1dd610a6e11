/*
 * Checks how WebViewFragment is reached and hosted. Pages are started as LauncherActivity intents
 * whose "class" extra names the fragment and whose "data" bundle carries a title and either a url
 * or content. The tests cover the about tab's agreement entries, the links inside the consent
 * dialog's page, a content-only page, and class names the launcher does not host. nextPage checks
 * each started intent, host builds a LauncherActivity from it, and webView finds the WebView of
 * the fragment tagged "WebViewFragment".
 */
package com.cn.zenvalio.boneapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.activity.LauncherActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /** The next activity that the given one started: a LauncherActivity hosting WebViewFragment. */
    private static Intent nextPage(Activity from) {
        // Robolectric removes the intent it returns from the queue, so each call uses up one
        // started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WebViewFragment.class.getName(), intent.getStringExtra("class"));
        return intent;
    }

    private static LauncherActivity host(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static WebView webView(LauncherActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment").getView().findViewById(R.id.webview);
    }

    @Test
    public void aboutButtonsOpenTheAgreementPagesWhoseBackGoesThroughTheHistory() throws Exception {
        // The agreement pages come from app assets, so the server is stopped.
        TestServer.stop();
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        ((View) home.findViewById(R.id.button0).getParent()).findViewById(R.id.button4).performClick();
        // The agreement entries are found by their text inside the home pager after the button4
        // tab is clicked.
        View pager = home.findViewById(R.id.pager);

        TestServer.findText(pager, "用户服务协议").performClick();
        LauncherActivity protocol = host(nextPage(home));
        assertEquals("file:///android_asset/protocol.html", shadowOf(webView(protocol)).getLastLoadedUrl());
        QMUITopBarLayout topbar = protocol.findViewById(R.id.topbar);
        assertEquals("用户服务协议", topbar.getTitleView().getText().toString());
        // Reading the asset directly confirms that the loaded URL points at a file containing the
        // agreement title.
        try (InputStream page = protocol.getAssets().open("protocol.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("用户服务协议"));
        }

        // With two history entries, the first back press makes one goBack and keeps the activity.
        // The second press finishes it.
        shadowOf(webView(protocol)).pushEntryToHistory("file:///android_asset/protocol.html");
        shadowOf(webView(protocol)).pushEntryToHistory("file:///android_asset/protocol.html#part");
        protocol.onBackPressed();
        assertEquals(1, shadowOf(webView(protocol)).getGoBackInvocations());
        assertFalse(protocol.isFinishing());
        protocol.onBackPressed();
        assertTrue(protocol.isFinishing());

        TestServer.findText(pager, "隐私协议").performClick();
        LauncherActivity privacy = host(nextPage(home));
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView(privacy)).getLastLoadedUrl());
    }

    @Test
    public void consentPageLinksOpenTheirAgreement() throws Exception {
        // A launcher started without extras shows the consent dialog, whose WebView has loaded
        // html/privacy.html.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView consent = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        String page = shadowOf(consent).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/privacy.html", page);
        List<String> links = new ArrayList<>();
        try (InputStream html = launcher.getAssets().open("html/privacy.html")) {
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(html.readAllBytes(), StandardCharsets.UTF_8));
            while (href.find()) {
                links.add(URI.create(page).resolve(href.group(1)).toString());
            }
        }
        assertEquals(2, links.size());

        List<String> opened = new ArrayList<>();
        for (String link : links) {
            // The client must claim each link by returning true and start a launcher page instead.
            // The started bundle's title and url are collected in link order.
            assertTrue(shadowOf(consent).getWebViewClient().shouldOverrideUrlLoading(consent, link));
            Bundle data = nextPage(launcher).getBundleExtra("data");
            opened.add(data.getString("title") + " " + data.getString("url"));
        }
        assertEquals(List.of("用户协议 file:///android_asset/protocol.html", "隐私协议 file:///android_asset/privacy.html"), opened);
    }

    @Test
    public void withoutUrlTheContentIsShown() {
        Bundle data = new Bundle();
        data.putString("title", "说明");
        data.putString("content", "<p>内容 100% #1</p>");
        // The bundle has a title and content but no url, which sends the fragment down its content
        // path.
        Intent intent = new Intent().putExtra("class", WebViewFragment.class.getName()).putExtra("data", data);

        // as UTF-8 text, not percent-encoded data
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView(host(intent))).getLastLoadDataWithBaseURL();
        // The '%' and '#' are kept in the data so the check shows they arrive unchanged.
        assertEquals("<p>内容 100% #1</p>", loaded.data);
        assertEquals("UTF-8", loaded.encoding);
    }

    @Test
    public void onlyThePagesOpenedThroughTheLauncherAreHosted() {
        // A class that is not a fragment, a name with no class, and a real fragment other than
        // WebViewFragment are each refused: no fragment is added and no icon view exists.
        for (String name : new String[]{String.class.getName(), "com.cn.zenvalio.boneapp.fragment.Missing", ImgFragment.class.getName()}) {
            LauncherActivity activity = host(new Intent().putExtra("class", name));
            assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
            assertNull(activity.findViewById(R.id.icon));
        }
    }
}
