/*
 * Provides HTTP helpers: a connectivity check, a text fetch that packs its outcome into a Result,
 * and an image download. getHTTPResponse first swaps the configured key placeholder in the URL for
 * a key decrypted with an MD5 hash of the app name and version. It then reads the body on HTTP 200
 * and maps 401, 429, an unknown host and a missing network onto Result codes.
 * convertStreamToString reads and closes response bodies, while downloadImage returns an open
 * stream for the caller to consume.
 */
package com.zenretor.mediacase.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.providers.SecurityProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class WebProviderBase {
	/**
	 * Only the active network counts; when there is none, getActiveNetworkInfo returns null and
	 * the result stays false.
	 */
	public boolean isConnected(Context context) {
		boolean ret = false;
		
			NetworkInfo nInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (nInfo != null)
				ret = nInfo.isConnected();
		
		return ret;
	}
	
	/**
	 * Decodes with the platform default charset and reads line by line. Every line in the result,
	 * the last included, ends with "\n", and original "\r\n" endings lose the "\r". The stream is
	 * closed in every case, and a failure while closing is ignored.
	 */
	protected String convertStreamToString(java.io.InputStream is) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    
	    try 
	    {
		    String line = reader.readLine();
		    while (line != null) {
		        sb.append(line + "\n");
		        line = reader.readLine();
		    }
	    } 
	    catch (IOException e) 
	    {
	        // A body cut off by a dropped connection is no response
	        throw e;
	    } 
	    finally 
	    {
	        try {
	            is.close();
	        } catch (IOException e) {
	           
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Returns the raw response stream, or null when the URL is malformed or the connection fails;
	 * the caller must close it. getInputStream throws for 4xx and 5xx statuses, and those also end
	 * as null.
	 */
	public InputStream downloadImage(String src)
	{
		InputStream input = null;
		try
	    {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        input = connection.getInputStream();
	    }
	    catch (Exception e)
	    {
	    	e.toString();
	    }
	    return input;
	}

	protected Result getHTTPResponse(Context context, String url)
	{
		// ERROR is the default and stays for any unmapped status, such as 404 or 500, and for
		// exceptions not caught by name below.
		Result result = new Result(Result.CODE.ERROR);
		
		if (isConnected(context)) 
		{
			HttpURLConnection connection = null;
			try 
			{
				// The key placeholder in the url is replaced by the decrypted key
				if (url.contains(Configuration.key))
				{
					// The decryption secret is the MD5 hash of the app name string followed
					// directly by the app version string.
					String secret = Configuration.getAppContext().getResources().getString(R.string.app_name) +
									Configuration.getAppContext().getResources().getString(R.string.app_version);
					SecurityProvider prov = new SecurityProvider();
			        byte []sec = prov.getMD5Hash(secret);
			        byte []k = prov.decrypt(sec, prov.decodeFromBase64(Configuration.key));
			        String ke = prov.encodeToUTF8(k);
			        url = url.replace(Configuration.key, ke);
				}
		        
				URL urlObject = new URL(url);
				connection = (HttpURLConnection) urlObject.openConnection();
				connection.setDoInput(true);
				connection.setDefaultUseCaches(false);
				
				// getResponseCode sends the request and returns -1 when the reply is not valid
				// HTTP.
				int responseCode = connection.getResponseCode();
				
				if (responseCode == HttpURLConnection.HTTP_OK) 
				{
					InputStream inputStream = connection.getInputStream();
					String response = convertStreamToString(inputStream);
					result.setResponse(response);
					result.setCode(Result.CODE.SUCCESS);
					
					// Only one set-cookie value is kept; getHeaderField returns the last one when
					// the server sends several.
					String cookie = connection.getHeaderField("set-cookie");
					if (cookie != null && cookie.length() > 0)
					{
						result.setCookie(cookie);
					}
					
				}
				else
				{
					// An invalid response is retried once on a new connection
					if (responseCode == -1)
					{
						connection.disconnect();
						
						connection = (HttpURLConnection) urlObject.openConnection();
						connection.setDoInput(true);
						connection.setDefaultUseCaches(false);
						
						responseCode = connection.getResponseCode();
						
						if (responseCode == HttpURLConnection.HTTP_OK) 
						{
							InputStream inputStream = connection.getInputStream();
							String response = convertStreamToString(inputStream);
							result.setResponse(response);
							result.setCode(Result.CODE.SUCCESS);
							
							String cookie = connection.getHeaderField("set-cookie");
							if (cookie != null && cookie.length() > 0)
							{
								result.setCookie(cookie);
							}
							
						}
						else
						{
							// After the retry only 401 is mapped, so a 429 on the second attempt
							// leaves ERROR and no retry delay.
							if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
							{
								result.setCode(Result.CODE.SESSIONEXPIRED);
							}
						}
					}
					else if (responseCode == 429)
					{
						result.setCode(Result.CODE.TOOMANYREQUESTS);
						// Retry-After is parsed as whole seconds and defaults to 5 when it is
						// absent or not a number, so an HTTP-date value also becomes 5.
						result.setRetryAfterS(connection.getHeaderFieldInt("Retry-After", 5));
					}
					else
					{
						if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						{
							result.setCode(Result.CODE.SESSIONEXPIRED);
						}
						
					}
					
				}
			}
			catch (UnknownHostException e)
			{
				// This is caught before its supertype IOException, so a failed host lookup reports
				// NODATANETWORK even though a network is connected.
				result.setCode(Result.CODE.NODATANETWORK);
			} 
			catch (IOException e)
			{
				// An IOException can come from sending the request or from reading the body.
				// Asking the connection for its code again recovers 401 and 429 when a status was
				// received. If URL parsing failed, connection is still null, and the inner catch
				// absorbs the resulting exception.
				try
				{
					int c = connection.getResponseCode();
					if (c == HttpURLConnection.HTTP_UNAUTHORIZED)
					{
						result.setCode(Result.CODE.SESSIONEXPIRED);
					}
					else if (c == 429)
					{
						result.setCode(Result.CODE.TOOMANYREQUESTS);
						result.setRetryAfterS(connection.getHeaderFieldInt("Retry-After", 5));
					}
				}catch (Exception e1)
				{
					
				}
			} 
			catch (Exception e)
			{
			
			}
			finally
			{
				if (connection != null)
				{
					try
					{
						// Disconnecting here is fine once the body has been fully read into the
						// Result as a string.
						connection.disconnect();
					}catch(Exception ex) {}
				}
					
			}
		}
		else
		{
			result.setCode(Result.CODE.NODATANETWORK);
		}
		return result;
	}
}
