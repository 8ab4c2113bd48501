/*
 * Turns TMDB JSON responses into movies, cast lists and image settings. Each parse method builds
 * its result from one JSON string and keeps no state. Every exception is caught inside, so bad
 * input gives a null, empty or partial result and never throws.
 */
package com.zenretor.mediacase.data.providers;

import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.TMDBCrew;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONProvider {

	/**
	 * Filled only by parseTMDBConfig through its fields; getSizeList returns the list itself.
	 */
	public class TMDBConfig {
		private ArrayList<String> sizeList = new ArrayList<>();
		private String baseURL = null;

		public String getBaseURL() {
			return baseURL;
		}

		public ArrayList<String> getSizeList() {
			return sizeList;
		}
	}
	
	public class TMDBCastList {
		private TMDBCrew director = null;
		private ArrayList<TMDBCrew> actors = new ArrayList<>();
		
		public TMDBCrew getDirector() {
			return director;
		}
		
		public ArrayList<TMDBCrew> getActors() {
			return actors;
		}
	}

	/**
	 * Returns true, after handing the whole object to setMovieDetails, only when credits.cast has
	 * at least one entry; for example {"credits":{"cast":[]}} returns false and leaves the movie
	 * unchanged.
	 */
	public boolean parseTMDBMovie(final SmartMovie movie, final String content) {
		boolean ret = false;

		if (content != null && content.length() > 0) {
			try {
				JSONObject movieObj = new JSONObject(content);
				
				if (movieObj != null
						&& movieObj.has("credits")
						&& !movieObj.isNull("credits")) {
					JSONObject creditsObj = movieObj.getJSONObject("credits");
					if (creditsObj != null
							&& creditsObj.has("cast")
							&& !creditsObj.isNull("cast")) {
						JSONArray castArray = creditsObj.getJSONArray("cast");
						if (castArray != null && castArray.length() > 0) {
							movie.setMovieDetails(movieObj);
							ret = true;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Null content gives null, but any other string gives a list, empty if it is not JSON or lacks
	 * results; an entry whose SmartMovie cannot be built is skipped.
	 */
	public ArrayList<SmartMovie> parseTMDBMovies(final String filename, final String friendlyName, final String content) {
		ArrayList<SmartMovie> ret = null;

		if (content != null) {
			ret = new ArrayList<>();

			try {
				JSONObject obj = new JSONObject(content);
				if (obj != null) {
					JSONArray resultsArray = obj.getJSONArray("results");
					if (resultsArray != null) {
						for (int i = 0; i < resultsArray.length(); i++) {
							try {
								JSONObject o = resultsArray.getJSONObject(i);
								if (o != null) {
									SmartMovie m = new SmartMovie(o, filename, friendlyName);

									try {
										ret.add(m);
									} catch (Exception e) {
									}
								}
							} catch (Exception e) {
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Null content gives null, otherwise a cast list, possibly empty. A missing cast array jumps
	 * to the outer catch, so the crew is not read either.
	 */
	public TMDBCastList parseTMDBMovieCast(final String content) {
		TMDBCastList castList = null;

		if (content != null) {
			castList = new TMDBCastList();

			try {
				JSONObject obj = new JSONObject(content);
				if (obj != null) {
					JSONArray crewArray = obj.getJSONArray("cast");
					if (crewArray != null) {
						for (int i = 0; i < crewArray.length(); i++) {
							try {
								JSONObject o = crewArray.getJSONObject(i);
								if (o != null) {
									TMDBCrew m = new TMDBCrew();

									try {
										// An actor missing name or profile_path throws here and is
										// skipped by the inner catch.
										m.setName(o.getString("name"));
										m.setPicUrl(o.getString("profile_path"));						
										
										castList.actors.add(m);
									} catch (Exception e) {
									}
								}
							} catch (Exception e) {
							}

							// keep only the first few actors
							if (i > 5) {
								// The check runs after each entry is handled, so indexes 0 to 6
								// are tried: at most seven actors.
								break;
							}
						}
					}

					crewArray = obj.getJSONArray("crew");
					if (crewArray != null) {
						for (int i = 0; i < crewArray.length(); i++) {
							try {								
								JSONObject o = crewArray.getJSONObject(i);
								String job = o.getString("job");
								// The first crew entry whose job is director in any letter case
								// becomes the director, and the method returns at once, ignoring
								// later entries.
								if (job != null && job.toLowerCase(Locale.getDefault()).compareTo("director") == 0) {
									TMDBCrew m = new TMDBCrew();
									m.setName(o.getString("name"));
									m.setPicUrl(o.getString("profile_path"));
									
									castList.director = m;
									return castList;
								}
							} catch (Exception e) {
							}							
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return castList;
	}

	/**
	 * Returns null when content is null or images or base_url is missing. The config is made only
	 * after base_url is read, so a missing poster_sizes still returns it with the base URL and no
	 * sizes. Entries that are not strings fail the cast and are skipped.
	 */
	public TMDBConfig parseTMDBConfig(final String content) {
		TMDBConfig ret = null;

		if (content != null) {
			JSONObject imagesObj;
			try {
				imagesObj = new JSONObject(content)
						.getJSONObject("images");

				String baseURL = imagesObj.getString("base_url");

				ret = new TMDBConfig();
				ret.baseURL = baseURL;

				JSONArray postersArray = imagesObj
						.getJSONArray("poster_sizes");
				if (postersArray != null && postersArray.length() > 0) {
					for (int i = 0; i < postersArray.length(); i++) {
						try {
							String poster = (String) postersArray.get(i);
							if (poster != null) {
								ret.sizeList.add(poster);
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return ret;
	}

}
