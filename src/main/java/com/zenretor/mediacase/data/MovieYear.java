/*
 * Counts distinct movies for one year, using each movie's URL as its identity, so adding or
 * removing the same movie twice changes the count once.
 */
package com.zenretor.mediacase.data;

import java.util.HashMap;

public class MovieYear {
	private String year = null; //e.g 2012
	private int movieCount = 0;
	private HashMap<String, String> mapMovies = new HashMap<String, String>();
	
	public void setYear(String year) {
		this.year = year;
	}
	
	public String getYear() {
		return year;
	}
	
	public void addMovie(SmartMovie movie) {
		if (mapMovies.containsKey(movie.getURL()) == false) {
			movieCount++;
			mapMovies.put(movie.getURL(), null);				
		}
	}
	
	public void removeMovie(SmartMovie movie) {
		if (mapMovies.containsKey(movie.getURL()) == true) {
			mapMovies.remove(movie.getURL());
			movieCount--;			
		}
	}
	
	public int getMovieCount() {
		return movieCount;
	}
}
