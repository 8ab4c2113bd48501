/*
 * Shows the about screen by filling five text views from HTML string resources and sending every
 * link tap to goToWebSite. Each view gets its HTML through setTextViewHTML from the base class,
 * along with a callback for link clicks. It is then made link-clickable with LinkMovementMethod so
 * taps on the spans reach that callback. goToWebSite maps two fixed link texts to set web pages
 * and opens any other link in a browser as given.
 */
package com.zenretor.mediacase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActivityBase;

public class ActivityAbout extends ActivityBase {

  @Override
  protected void onRestoreState(Bundle mSavedState) {
    // This activity doesn't save anything
  }

  @Override
  protected void onCreate() {
    TextView tv = (TextView)findViewById(R.id.txtAboutDesc);
    setTextViewHTML(tv, getResources().getString(R.string.app_aboutdesc), new IURLLink() {
        public void onLinkClicked(String linkUrl) {
          goToWebSite(linkUrl);
        }
    });
    // Without the movement method the spans render but taps are not delivered, so each view needs
    // both calls after its text is set.
    tv.setLinksClickable(true);
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    tv = (TextView)findViewById(R.id.txtAboutDesc1);
    setTextViewHTML(tv, getResources().getString(R.string.app_aboutdesc1), new IURLLink() {
      public void onLinkClicked(String linkUrl) {
        goToWebSite(linkUrl);
      }
    });
    tv.setLinksClickable(true);
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    tv = (TextView)findViewById(R.id.txtAboutDesc2);
    setTextViewHTML(tv, getResources().getString(R.string.app_aboutdesc2), new IURLLink() {
      public void onLinkClicked(String linkUrl) {
        goToWebSite(linkUrl);
      }
    });
    tv.setLinksClickable(true);
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    tv = (TextView)findViewById(R.id.txtAboutDesc3);
    setTextViewHTML(tv, getResources().getString(R.string.app_aboutdesc3), new IURLLink() {
      public void onLinkClicked(String linkUrl) {
        goToWebSite(linkUrl);
      }
    });
    tv.setLinksClickable(true);
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    tv = (TextView)findViewById(R.id.txtAboutDesc4);
    setTextViewHTML(tv, getResources().getString(R.string.app_aboutdesc4), new IURLLink() {
      public void onLinkClicked(String linkUrl) {
        goToWebSite(linkUrl);
      }
    });
    tv.setLinksClickable(true);
    tv.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  protected void onSaveState(Bundle mSavedState) {
    // This activity doesn't save anything
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_about;
  }

  /**
   * The clicked link is compared exactly and case-sensitively, through compareTo, with the terms
   * and privacy marker texts, which are replaced by fixed public pages. Any other link is parsed
   * and opened as it stands. An exception from startActivity, for example when no app can view the
   * link, is swallowed so the screen stays open.
   */
  private void goToWebSite(String linkUrl) {
    if (linkUrl.compareTo("http://terms") == 0) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/pub"));
      startActivity(browserIntent);
    } else if (linkUrl.compareTo("http://privacypolicy") == 0) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacypolicy.example/pub"));
      startActivity(browserIntent);
    } else {
      try {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        startActivity(browserIntent);
      }
      catch (Exception e) {
        // Do nothing
      }
    }
  }
}
