/*
 * Builds request URLs for the movie database web API (title search, movie details with releases
 * and credits, movie credits, and API configuration), sends each through the inherited
 * getHTTPResponse, and returns its Result. When the first response is TOOMANYREQUESTS, the request
 * is retried once after waiting the server's retry-after seconds plus half a second, and the
 * second response is returned whatever its code. Each method starts from an ERROR Result, so a
 * thrown exception yields ERROR. The host can be overridden with the mediacase.webapi.host system
 * property, and the language parameter comes from the device locale.
 */
package com.zenretor.mediacase.data.providers;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.lib.Result;
import com.zenretor.mediacase.lib.WebProviderBase;

import java.net.URLEncoder;
import java.util.Locale;

public class WebProvider extends WebProviderBase{
	
	/**
	 * Read once per instance. A replacement host must end with '/', since each path is appended
	 * starting with "3/".
	 */
	private String hostname = System.getProperty("mediacase.webapi.host", "https://api.themoviedb.org/");
	
	public Result requestTMDBLookupMovie(String name,String year){
       // A null name returns this ERROR result without sending a request.
       Result res = new Result(Result.CODE.ERROR);
       if (name != null) {
       try {
    	  StringBuilder url = new StringBuilder(hostname);
          url.append("3/search/movie?api_key=");
          url.append(Configuration.key);
          url.append("&language=");
          url.append(getLanguage());
          url.append("&include_adult=true");
          url.append("&query=");
          String q = name;
          try {  
        	 // Form-encodes the title, so spaces become '+' and '&' becomes %26. If encoding
        	 // fails, the raw name is appended.
        	 q = URLEncoder.encode(name,"UTF-8");
          }
          catch (Exception e) {  
        	  
          }	  
          url.append(q);
          if (year != null) {
        	  // The year parameter is added only for a non-empty string, so both null and ""
        	  // search all years.
        	  if (year.length()>0) {
        	     url.append("&year=");
                 url.append(year);
        	  }
          }
          res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
          if (res.getCode() == Result.CODE.TOOMANYREQUESTS) {
        	 // A retry-after of 2 seconds gives a 2500 ms sleep. The calling thread is blocked for
        	 // the whole wait.
        	 sleep((res.getRetryAfterS()*1000)+500);
        	 res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
          }
	   }
	   catch (Exception e) {
	   }
       }
	   return res;
	}
	
	public Result requestTMDBMovieInfo(String id) {
       Result res = new Result(Result.CODE.ERROR);
	   try {
          StringBuilder url = new StringBuilder(hostname);
          url.append("3/movie/");
          // The id is inserted without URL encoding.
          url.append(id);
          url.append("?api_key=");
          url.append(Configuration.key);
          url.append("&language=");
          url.append(getLanguage());
          // Folds release and credits data into the same response, so one call returns what would
          // otherwise take three.
          url.append("&append_to_response=releases,credits");
          res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
          if (res.getCode() == Result.CODE.TOOMANYREQUESTS) {         
        	 sleep((res.getRetryAfterS()*1000)+500);
        	 res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
          }
	   }
	   catch (Exception e) {
	   }
	   return res;
	}
	
	public Result requestTMDBMovieCast(String id) {
	       Result res = new Result(Result.CODE.ERROR);
		   try {
	          StringBuilder url = new StringBuilder(hostname);
	          url.append("3/movie/");
	          url.append(id);
	          url.append("/credits");
	          url.append("?api_key=");
	          url.append(Configuration.key);
	          url.append("&language=");
	          url.append(getLanguage());
	       
	          res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
	          if (res.getCode() == Result.CODE.TOOMANYREQUESTS) {
	        	 sleep((res.getRetryAfterS()*1000)+500);
	        	 res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
	          }
		   }
		   catch (Exception e) {
		   }
		   return res;
     }
	
	public Result requestTMDBConfiguration(){
		Result res = new Result(Result.CODE.ERROR);
		try {
           StringBuilder url = new StringBuilder(hostname);
           url.append("3/configuration?api_key=");
           url.append(Configuration.key);
           url.append("&language=");
           url.append(getLanguage());
           res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
           if (res.getCode() == Result.CODE.TOOMANYREQUESTS) {         
         	  sleep((res.getRetryAfterS()*1000)+500);
         	  res = getHTTPResponse(Configuration.getCurrentContext(), url.toString());
           }
	   }
	   catch (Exception e) {
	   }
	   return res;
	}
	
	private void sleep(int ms) {
	   try {
		  Thread.sleep(ms);  
	   }
	   catch (Exception e) {	  
		  // Restores the interrupt flag so callers can still see it. The sleep ends early and the
		  // retry is sent at once.
		  if (e instanceof InterruptedException) Thread.currentThread().interrupt();
	   }
	}
	
	private String getLanguage() {
	   String phoneLanguage = Locale.getDefault().getLanguage();
	   // Languages other than fr, it, pt and de fall back to en, so a device set to "es" requests
	   // English text.
	   if ((phoneLanguage.compareTo("fr") !=0) && (phoneLanguage.compareTo("it") !=0 ) && (phoneLanguage.compareTo("pt") !=0)
			   && (phoneLanguage.compareTo("de") !=0)) phoneLanguage = "en";
	   return phoneLanguage;
	}

}
