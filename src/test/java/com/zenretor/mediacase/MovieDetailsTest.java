/*
 * Drives the movie details screen from the library list. open clicks a row in the movies fragment,
 * follows the activity that click starts, and waits until the third actor and both images are
 * loaded, so later assertions see a finished screen. The first test reads the visible facts, the
 * file and rating dialogs, and the TMDB link. The second compares the director and actor names and
 * picture paths after a round trip through DataAccess and a Parcel, including names full of
 * separator-like characters.
 */
package com.zenretor.mediacase;

import static com.zenretor.mediacase.Host.await;
import static com.zenretor.mediacase.Host.follow;
import static com.zenretor.mediacase.LibraryTest.built;
import static com.zenretor.mediacase.LibraryTest.list;
import static com.zenretor.mediacase.LibraryTest.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.TMDBCrew;
import com.zenretor.mediacase.fragments.FragmentMovies;
import com.zenretor.mediacase.lib.FadeImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Movie details; the cast keeps its form through the SQL storage and the Parcel the app uses. */
@RunWith(RobolectricTestRunner.class)
public class MovieDetailsTest {
    /**
     * The row is found by the title's index in titles(movies). A title missing from the list gives
     * index -1, so getView fails instead of opening some other movie.
     */
    static ActivityMovieDetails open(ActivityMain main, String title) {
        AdapterView<?> movies = list(main, FragmentMovies.class);
        movies.getAdapter().getView(titles(movies).indexOf(title), null, movies).findViewById(R.id.rlMovie).performClick();
        ActivityMovieDetails details = follow(main, ActivityMovieDetails.class);
        // Waiting on the third actor's visibility and on both images ties the return to the end of
        // the asynchronous loads. Checking less would let the tests read texts or images that are
        // only half filled.
        await(() -> details.findViewById(R.id.movieActor3).getVisibility() == View.VISIBLE
                && ((FadeImageView) details.findViewById(R.id.ivMovieBackdrop)).getImage() != null
                && ((FadeImageView) details.findViewById(R.id.ivMovieImage)).getImage() != null);
        return details;
    }

    /**
     * Returns the message of the dialog the click opens. The dialog is dismissed before its text
     * is read, so the next click's dialog becomes the latest one, while this dialog's view tree
     * can still be read.
     */
    static CharSequence dialogAfterClicking(View v) {
        v.performClick();
        // Settling for 150 gives the click's work time to show the dialog before getLatestDialog
        // is read.
        Host.settle(150);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.txtMessage)).getText();
    }

    @Test
    public void detailsShowFactsCastDialogsAndWebPage() throws Exception {
        ActivityMovieDetails details = open(built(), "Casablanca");
        List<String> texts = Host.texts(details.findViewById(R.id.svMovie));
        assertTrue(texts.toString(), texts.containsAll(asList("Casablanca", "(1942)", "Drama, Romance", "PG", "Director: Michael Curtiz",
                "Humphrey Bogart", "Ingrid Bergman", "Paul Henreid")));
        String file = dialogAfterClicking(details.findViewById(R.id.ivSource)).toString();
        assertTrue(file, file.contains("File name: Classics\\Casablanca (1942).avi"));
        // The rating message must carry exactly one colored span, and the span must cover the line
        // for this movie's own rating, PG.
        Spanned rating = (Spanned) dialogAfterClicking(details.findViewById(R.id.llUSRating));
        ForegroundColorSpan[] marked = rating.getSpans(0, rating.length(), ForegroundColorSpan.class);
        assertEquals(1, marked.length);
        assertEquals("PG: parental guidance suggested", rating.subSequence(rating.getSpanStart(marked[0]), rating.getSpanEnd(marked[0])).toString());
        details.findViewById(R.id.ivGoToTMDBClicker).performClick();
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "https://www.themoviedb.org/movie/289"), asList(web.getAction(), web.getDataString()));
    }

    /**
     * Flattens the director and then each actor into name and picture pairs, in order. One list
     * comparison then checks order, count and null pictures together.
     */
    static List<String> crew(SmartMovie m) {
        List<String> out = new ArrayList<>(asList(m.getTmdbDirector().getName(), m.getTmdbDirector().getPicUrl()));
        for (TMDBCrew a : m.getTmdbActors()) out.addAll(asList(a.getName(), a.getPicUrl()));
        return out;
    }

    /**
     * Reads the movie back from storage by its URL instead of using the object in memory, then
     * writes it to a Parcel and reads it again. The position reset is needed, or createFromParcel
     * would start reading at the end of the written data.
     */
    static SmartMovie storedAndParcelled(SmartMovie m) {
        Parcel p = Parcel.obtain();
        DataAccess.getInstance().getMyMovieByURL(m.getURL()).writeToParcel(p, 0);
        p.setDataPosition(0);
        return SmartMovie.CREATOR.createFromParcel(p);
    }

    @Test
    public void castSurvivesStorageAndParcel() throws Exception {
        ActivityMain main = built();
        SmartMovie jaws = (SmartMovie) LibraryTest.movie(list(main, FragmentMovies.class), "Jaws");
        // Opening the details screen is what loads the cast, so the stored movie has its crew
        // before the first comparison.
        open(main, "Jaws");
        assertEquals(asList("Steven Spielberg", "/jaws-director.png", "Roy Scheider", "/jaws-cast1.png", "Robert Shaw", "/jaws-cast2.png",
                "Richard Dreyfuss", "/jaws-cast3.png"), crew(storedAndParcelled(jaws)));
        // The new name and picture path mix semicolons, pipes, percent and equals signs, so any
        // encoding that splits on such characters would change what is read back. The director has
        // no picture, which must come back as null.
        TMDBCrew director = new TMDBCrew(), odd = new TMDBCrew();
        director.setName("Jean-Pierre Jeunet; Marc Caro");
        odd.setName("Lupita Nyong'o | 100% = x");
        odd.setPicUrl("/a;b|c=d.png");
        jaws.setTmdbDirector(director);
        // The director is also listed as an actor, so the same entry must survive twice, in its
        // place after the first actor.
        jaws.setTmdbActors(new ArrayList<>(asList(odd, director)));
        DataAccess.getInstance().updateMovieCast(jaws);
        assertEquals(asList("Jean-Pierre Jeunet; Marc Caro", null, "Lupita Nyong'o | 100% = x", "/a;b|c=d.png", "Jean-Pierre Jeunet; Marc Caro", null),
                crew(storedAndParcelled(jaws)));
    }
}
