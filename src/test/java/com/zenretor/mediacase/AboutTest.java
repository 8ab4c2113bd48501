/*
 * Opens About from the launcher's drawer and clicks every clickable span in five description
 * texts, in order. It records the address of the VIEW intent that each click starts. The collected
 * list must equal the expected three pages exactly, so a link that is extra, missing or moved
 * fails the test.
 */
package com.zenretor.mediacase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutLinksOpenTheirPages() throws Exception {
        Host.setUp();
        ActivityMain main = MainTest.start();
        MainTest.click(main, R.id.ivAboutClicker);
        ActivityAbout about = Host.follow(main, ActivityAbout.class);
        List<String> opened = new ArrayList<>();
        for (int id : new int[] {R.id.txtAboutDesc, R.id.txtAboutDesc1, R.id.txtAboutDesc2, R.id.txtAboutDesc3, R.id.txtAboutDesc4}) {
            TextView text = about.findViewById(id);
            Spanned spanned = (Spanned) text.getText();
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                link.onClick(text);
                // Each click must start exactly one activity; a click that starts none leaves a
                // null intent here.
                Intent intent = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                opened.add(intent.getDataString());
            }
        }
        assertEquals(Arrays.asList("https://www.themoviedb.org", "https://terms.example/pub", "https://privacypolicy.example/pub"), opened);
    }
}
