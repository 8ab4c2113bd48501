/*
 * Tracks one genre's movie count and a list of at most four poster paths to show for it, trying to
 * keep posters distinct across genres. A static map shared by every instance counts how many genre
 * lists currently hold each poster path. addPoster uses those counts to swap out a poster that
 * other genres also show, and removePoster refills a freed slot from the genre's other mapped
 * posters. Per-instance state is guarded by lockGenre, and a replacement sets a flag that
 * isInvalidated reports once.
 */
package com.zenretor.mediacase.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MovieGenre {
	private String name = null;

	/**
	 * Poster path to the number of genre poster lists holding it; static, so every genre reads and
	 * updates the same counts.
	 */
	private static HashMap<String, Integer> movies = new HashMap<String, Integer>();

	/**
	 * Replacement candidate: its index in posters, its shared count and its path.
	 */
	private class PosterState {
		private int pos = -1;
		private int count = 0;
		private String posterPath = null;
	}

	private Object lockGenre = new Object();

	/**
	 * Title plus release year to poster path for every movie whose poster was accepted here,
	 * including ones not currently shown; removePoster draws refills from this map.
	 */
	private HashMap<String, String> mapPosters = new HashMap<String, String>();
	private ArrayList<String> posters = new ArrayList<String>();
	private int movieCount = 0; //number of movies within this genre
	private HashMap<String, String> mapMovies = new HashMap<String, String>(); // counted movies, keyed by URL like MovieYear

	private int duplicateCount = 0;

	// set when one of the shown posters was replaced; cleared by isInvalidated()
	private boolean invalidate = false;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add or
	 * remove posters.
	 */
	public ArrayList<String> getPosters() {
		synchronized(lockGenre) {
			return (ArrayList<String>)posters.clone();
		}
	}

	/**
	 * Removing a shown poster lowers its shared count and refills the slot. The movie count drops
	 * only if the URL was counted, whether or not a poster was shown.
	 */
	public void removePoster(SmartMovie mv) {
		String candidate = null;

		synchronized(lockGenre) {
			if (posters.contains(mv.getPosterPath())) {
				posters.remove(mv.getPosterPath());
				if (movies.containsKey(mv.getPosterPath())) {
					movies.put(mv.getPosterPath(), movies.get(mv.getPosterPath()) - 1);
				}
				// Keys are title plus release year, so adding the same movie twice to a genre
				// maps its poster once.
				mapPosters.remove(mv.getMovieTitle() + mv.getReleaseYear());
				// Takes the first mapped poster, in HashMap iteration order, that the list does
				// not already hold, and raises its shared count.
				for (Map.Entry<String, String> entry: mapPosters.entrySet()) {
					boolean add = true;
					for (String str: posters) {
						candidate = entry.getValue();

						if (str.compareTo(entry.getValue()) == 0) {
							add = false;
							break;
						}
					}
					if (add == true) {
						posters.add(candidate);
						movies.put(candidate, movies.containsKey(candidate) ? movies.get(candidate) + 1 : 1);
						break;
					}
				}
			}

			if (mapMovies.remove(mv.getURL()) != null) movieCount--;
		}
	}

	/**
	 * Counts the movie once per URL. Its poster is considered only if the path is non-empty and no
	 * movie with the same title and year was mapped before. With fewer than four posters the path
	 * is appended; otherwise it may replace a shown poster.
	 */
	public void addPoster(SmartMovie movie, int type) {
		Integer i = 0;
		PosterState match = null;

		synchronized(lockGenre) {
			if (movie != null && mapMovies.put(movie.getURL(), "") == null) movieCount++;
			if (movie != null && (movie.getPosterPath() != null && movie.getPosterPath().length() > 0) 
					&& mapPosters.containsKey(movie.getMovieTitle() + movie.getReleaseYear()) == false) {
				if (posters.size() >= 4) {					
					ArrayList<PosterState> list = new ArrayList<PosterState>();
					int pos = 0;
					// check in last posters
					for(String str: posters) {
						// only the first four posters are shown

						if (pos > 3) {
							break;
						}

						if (movies.containsKey(str)) {
							int count = movies.get(str);
							if (count > 1) {
								PosterState state = new PosterState();
								state.pos = pos;
								state.count = count;
								state.posterPath = str;
								list.add(state);
							}

						}
						pos++;
					}

					// Picks the shown poster whose count exceeds the new poster's count by the
					// most. Example: shown counts A=3, B=1, C=2, D=1 and the new poster held by
					// one other genre (i=1). B and D are not candidates; A gives 2 and C gives 1.
					// So A is replaced in its slot, A drops to 2 and the new poster rises to 2. If
					// no difference is positive, nothing changes.
					if (list.size() > 0) {

						i = 0;
						if (movies.containsKey(movie.getPosterPath()) == true) {
							i = movies.get(movie.getPosterPath());
						}


						int max = 0;

						for(PosterState v: list) {
							int d = v.count - i;
							if (d > 0 && d > max) {
								max = v.count - i;
								match = v;
							}
						}

						// replace
						if (max > 0) {
							i++;
							movies.remove(movie.getPosterPath());
							movies.put(movie.getPosterPath(), i);

							if (movies.containsKey(match.posterPath)) {
								int k = movies.get(match.posterPath);
								k--;
								movies.remove(match.posterPath);
								movies.put(match.posterPath, k);
							}
							// The int overload removes by index, and insertion at the same index
							// keeps the new poster in the replaced slot.
							posters.remove(match.pos);
							posters.add(match.pos, movie.getPosterPath());
							invalidate = true;
						}

					}
				}
				else {
					posters.add(movie.getPosterPath());
					i = 0;
					if (movies.containsKey(movie.getPosterPath()) == true) {
						i = movies.get(movie.getPosterPath());
						movies.remove(movie.getPosterPath());
					}
					i++;
					movies.put(movie.getPosterPath(), i);
				}

				// Recorded even when the poster was not shown, so removePoster can later bring it
				// in.
				mapPosters.put(movie.getMovieTitle() + movie.getReleaseYear(), movie.getPosterPath());
			}
		}

	}

	public int getMovieCount() {
		synchronized(lockGenre) {
			return movieCount;
		}
	}

	/**
	 * Reads and clears the flag in one locked step, so each set is reported to one caller only.
	 */
	public boolean isInvalidated() {
		boolean b = false;
		synchronized(lockGenre) {
			if (invalidate == true) {
				invalidate = false;
				b = true;
			}
		}
		return b;
	}

	public void invalidate() {
		synchronized(lockGenre) {
			invalidate = true;
		}
	}
}
