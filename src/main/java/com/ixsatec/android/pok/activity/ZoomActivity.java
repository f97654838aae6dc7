/*
 * Full-screen viewer that loads one ContentData item's URL into a WebView with built-in zoom. It
 * shows the item's title, mirrors page-load progress in the window progress bar and toasts load
 * errors. The item arrives as the Parcelable extra "PID" written by Start.
 */
package com.ixsatec.android.pok.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.model.ContentData;

public class ZoomActivity extends ActionBarActivity {


  private WebView web;

  private class WebKillerRunnable implements  Runnable {
    private WebView web;

    public WebKillerRunnable(WebView web) {
      this.web = web;
    }

    @Override
    public void run() {
      web.destroy();
    }
  }


  /**
   * A static mode launcher for this activity
   * @param parent A parent activity
   * @param requestCode This will be reported back in an onActivityResult call
   */
  public static void Start(Activity parent, int requestCode, ContentData cd) {
    Intent i = new Intent(parent, ZoomActivity.class);
    // The cast makes putExtra pick the Parcelable overload; onCreate reads the same "PID" key
    // back.
    i.putExtra("PID", (Parcelable) cd);
    parent.startActivityForResult(i, requestCode);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, so this order matters.
    supportRequestWindowFeature(Window.FEATURE_PROGRESS);
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_zoom);

    ContentData cd = getIntent().getParcelableExtra("PID");

    web = (WebView) findViewById(R.id.pic_zoomer);
    
    TextView tv = (TextView) findViewById(R.id.title);
    // The title is parsed as HTML, so markup and entities in it render instead of showing as raw
    // text.
    tv.setText(Html.fromHtml(cd.title));

    // Activities and WebViews measure progress with different scales.
    // The progress meter will automatically disappear when we reach 100%
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // WebView reports 0 to 100 and the window bar expects 0 to 10000, so 50 becomes 5000.
        ZoomActivity.this.setProgress(progress * 100);
      }
    });
    
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(ZoomActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
      }
    });

    web.getSettings().setBuiltInZoomControls(true);

    web.loadUrl(cd.getUrlForLoad().toString());
    
  }


  @Override
  protected void onDestroy() {
    long timeout = ViewConfiguration.getZoomControlsTimeout();
    // Destruction waits for the zoom controls' timeout, so the built-in zoom controls enabled in
    // onCreate can finish hiding before the WebView is torn down.
    web.postDelayed(new WebKillerRunnable(web), timeout);
    super.onDestroy();
  }
}
