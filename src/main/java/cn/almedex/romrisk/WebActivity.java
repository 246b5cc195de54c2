/*
 * The web fallback for registration: shows one WebView filling the screen and loads the "url"
 * extra that MainActivity's 网页注册 button passes, the site's register page with the ticket in its
 * query string.
 */
package cn.almedex.romrisk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** 网页注册：在 WebView 中打开带 ticket 的注册链接 */
public class WebActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
