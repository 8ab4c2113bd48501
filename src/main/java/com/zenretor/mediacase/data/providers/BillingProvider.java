/*
 * Binds to the Google Play in-app billing service (API version 3) to read, buy and consume in-app
 * items, and records the outcome in app preferences through DataAccess. Each public operation
 * binds with its own anonymous ServiceConnection and does its work in onServiceConnected, which
 * stores the binder interface in the shared mService field, then unbinds through unBindService and
 * calls the listener's onDone once. The three purchase-reading operations page through
 * getPurchases with the continuation token and verify each purchase signature with a public key
 * decrypted from Configuration.key1. They then parse verified data into InAppProduct and clear the
 * WATCHED preference or store the developer payload or the encrypted summary from toString.
 * performPurchase instead starts the Play purchase screen on the calling Activity.
 */
package com.zenretor.mediacase.data.providers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An instance tracks one bound connection at a time, because every bind overwrites serviceConn and
 * every connection overwrites mService.
 */
public class BillingProvider
{
	/**
	 * Constant order matters: InAppProduct maps the numeric purchaseState by ordinal, so 0 gives
	 * PURCHASED, 1 CANCELED, 2 REFUNDED and the default 4 gives UNKNOWN.
	 */
	private enum PURCHASESTATE
	{
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED,
		UNKNOWN,
	}
	
	/**
	 * These match the integers the service puts under RESPONSE_CODE; the methods below compare
	 * with the literals 0 and 3, which equal RESULT_OK and BILLING_UNAVAILABLE.
	 */
	public static final int	BILLING_RESPONSE_RESULT_OK = 0;				// produit payé
	public static final int	BILLING_RESPONSE_RESULT_USER_CANCELED = 1;	// sans suite (utilisateur a annulé)
	public static final int	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // paiement non-accessible
	public static final int	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // produit inaccessible
	public static final int	BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // erreur de définition du produit InApp
	public static final int	BILLING_RESPONSE_RESULT_ERROR = 6;			// autre erreur
	public static final int	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // produit déjà acheté
	public static final int	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;	// produit non-acheté

    // constantes de communication
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Key of the PendingIntent in the getBuyIntent reply.
	 */
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	/**
	 * Keys for SKU detail requests and replies.
	 */
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * Keys of the getPurchases reply; the three lists are parallel, so index i in each describes
	 * the same purchase.
	 */
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * When this entry is non-empty, passing it back to getPurchases returns the next page of
     * purchases.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Item type strings sent to the service; every call here uses the in-app type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
    
	/**
	 * Assigned in each onServiceConnected before any service call; unBindService tests it, so
	 * unbinding does nothing until a connection has arrived.
	 */
	IInAppBillingService mService;
	
	/**
	 * Holds the connection from the latest bindService call, so only the most recent connection
	 * gets unbound.
	 */
	ServiceConnection serviceConn = null;

	//
	// liaison avec le service qui donne accès aux commandes de billing
	//
	public void bindService(Context context, final IBilling listener, ServiceConnection conn)
	{
		// If starting the bind throws, onDone is called at once so the caller is not left waiting
		// for a connection that will never come.
		try
		{
			// The action plus an explicit package target the Play Store billing service; Android
			// requires explicit intents for binding services.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// garde en mémoire pour déconnection ultérieure
			serviceConn = conn;
			// BIND_AUTO_CREATE starts the service if needed; the binder arrives later and
			// asynchronously in conn.onServiceConnected.
			context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			if(listener != null)
				listener.onDone();
		}
	}

	//
	// déconnexion du service
	//
	public void unBindService(Context context)
	{
		// Exceptions from unbinding, such as a connection already unbound, are ignored.
		if(mService != null && serviceConn != null)
		{
			try
			{
				context.unbindService(serviceConn);
			}
			catch (Exception e)
			{	
			}
		}
	}
	
	//
	// récupérer les produit InApp classés comme achatés si il y en a
	//
	public void recordPurchase(final Context context, final IBilling listener)
	{
		// Reads owned purchases and, for verified purchased items, saves their developer payload
		// in the LCE preference instead of touching WATCHED.
		bindService(context, listener, new ServiceConnection()
		{
			// Guards onDone so it runs once, whether the disconnect callback or the end of
			// onServiceConnected comes first.
			private boolean isDone = false;
			
			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				  if(!isDone)
				  {
					isDone = true;
					if(listener != null)
						listener.onDone();
				  }
			}

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				try
				{
					// Turns the raw binder into the AIDL proxy used by all the calls below.
					mService = IInAppBillingService.Stub.asInterface(binder);
					// A null token asks for the first page.
					String continuationToken = null;
					do
					{
						 // Only in-app items are requested; subscriptions are not read.
						 Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
						 // Stays -1 when RESPONSE_CODE is missing or of another type, so that page
						 // is treated as a failure and skipped.
						 int responseCode = -1;
						 
						 // The service may box the code as Integer or Long, so both are accepted.
						 Object objRC = ownedItems.get("RESPONSE_CODE");
	                        if (objRC instanceof Integer)
	                        {
	                        	responseCode = ((Integer)objRC).intValue();
	                        }
	                        else if (objRC instanceof Long)
	                        {
	                        	responseCode = ((Long)objRC).intValue();
	                        }
		                                               		                    
	                    if(responseCode == 0)
		                {
		                	 // If any of the three parallel lists is missing, WATCHED is cleared.
		                	 if(!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
		                        !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
		                        !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
		                	 {
		         				DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
		                	 }
		                	 else
		                	 {
				                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
				                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				                ArrayList<String>  signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		
				                SecurityProvider secProvider = new SecurityProvider();
				                // Iterates by purchaseDataList size and reads the SKU and
				                // signature lists at the same index.
				                for (int i = 0; i < purchaseDataList.size(); ++i)
				                {
				                    String purchaseData = purchaseDataList.get(i);
				                    String signature = signatureList.get(i);
				                    String sku = ownedSkus.get(i);
				                    
									// The key named desKey is the MD5 of the app_version and
									// app_name string resources joined; it is recomputed for every
									// purchase with the same result.
									String phrase = Configuration.getAppContext().getResources().getString(R.string.app_version) + Configuration.getAppContext().getResources().getString(R.string.app_name);
									byte[] desKey = secProvider.getMD5Hash(phrase);
									
									// Configuration.key1 is Base64-decoded, decrypted with desKey,
									// then Base64-encoded again, because generatePublicKey takes
									// that text form.
									byte[] b64a = secProvider.decodeFromBase64NoURL(Configuration.key1);
									byte[] pl = secProvider.decrypt(desKey, b64a);
									String k = secProvider.encodeToBase64NoURL(pl);
				                     
				                    // The signature is checked against the raw purchase JSON
				                    // exactly as received; any change to that string would fail
				                    // verification.
				                    if(secProvider.verify(secProvider.generatePublicKey(k), purchaseData, signature))
				                    {
				                    	try
				                    	{
											// Malformed JSON or an out-of-range purchaseState
											// throws here and is caught below, so that purchase
											// leaves the preferences unchanged.
											InAppProduct prod = new InAppProduct(sku, purchaseData);
											if(prod.isPurchased())
											{
						                    	// garde en préférence le payload à titre  de contrôle pour l'application
						        				DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.LCE, prod.getPayLoad());
						                    }
											else
											{
							                    // pas de flag WATCHED en cas produit non-acheté
				                        		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
											}
				                    	}
				                    	catch (Exception e)
				                    	{			                    		
										}
				                    }
				                    else
				                    {
		                        		// pas de flag WATCHED si problème signature
			                    		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
				                    }
				                }
		                	 }
		                }
						 // Read after every page, even a failed one; a missing or empty token ends
						 // the loop, since TextUtils.isEmpty is true for null.
						 String token = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
						 continuationToken = token;						 						 						 						
					}
					while (!TextUtils.isEmpty(continuationToken));																		
				}
				catch (Exception e)
				{
				}
				finally
				{
					// Runs after success or any caught exception; here onDone comes before
					// unbinding.
					if(!isDone)
					{
						isDone = true;
						if(listener != null)
							listener.onDone();
					}
					// déconnexion du service
					unBindService(context);
				}				
			}
			
		});
	}

	//
	// vérification des achats in-app
	//
	public void queryPurchases(final Context context, final IBilling listener)
	{
		// Same paging and verification as recordPurchase, but writes the encrypted product summary
		// into WATCHED and clears it when no purchases are returned.
		bindService(context, listener, new ServiceConnection()
		{
			
			private boolean isDone = false;
			
			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				  if(!isDone)
				  {
					isDone = true;
					if(listener != null)
						listener.onDone();
				  }
			}

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				try
				{
					// Each connection replaces the shared proxy, so overlapping operations all use
					// the latest one.
					mService = IInAppBillingService.Stub.asInterface(binder);
					
				      // récupère la liste des produits
					String continuationToken = null;
					do
					{
						 // Each page repeats the same request with the previous page's token.
						 Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
						 int responseCode = -1;
						 
						 Object objRC = ownedItems.get("RESPONSE_CODE");
	                        if (objRC instanceof Integer)
	                        {
	                        	responseCode = ((Integer)objRC).intValue();
	                        }
	                        else if (objRC instanceof Long)
	                        {
	                        	responseCode = ((Long)objRC).intValue();
	                        }
		                                               		                    
	                    // A non-zero code skips the page without clearing WATCHED.
	                    if(responseCode == 0)
		                {
		                	 if(!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
		                        !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
		                        !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
		                	 {
				                // pas de flag WATCHED si problème liste
		         				DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
		                	 }
		                	 else
		                	 {
				                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
				                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				                ArrayList<String>  signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		
				                SecurityProvider secProvider = new SecurityProvider();
				                
				               // si aucun produit inapp acheté => pas de flag WATCHED
				               if(purchaseDataList.size() == 0)
				            		   DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
				                
				                // Every purchase overwrites WATCHED, so the last one processed
				                // wins: with a purchased item then a canceled one, WATCHED ends as
				                // null.
				                for (int i = 0; i < purchaseDataList.size(); ++i)
				                {
				                    String purchaseData = purchaseDataList.get(i);
				                    String signature = signatureList.get(i);
				                    String sku = ownedSkus.get(i);
				                    
									String phrase = Configuration.getAppContext().getResources().getString(R.string.app_version) + Configuration.getAppContext().getResources().getString(R.string.app_name);
									byte[] desKey = secProvider.getMD5Hash(phrase);
									
									byte[] b64a = secProvider.decodeFromBase64NoURL(Configuration.key1);
									byte[] pl = secProvider.decrypt(desKey, b64a);
									String k = secProvider.encodeToBase64NoURL(pl);
				                     
				                    // A failed signature clears WATCHED, even if an earlier
				                    // purchase had set it.
				                    if(secProvider.verify(secProvider.generatePublicKey(k), purchaseData, signature))
				                    {
				                    	try
				                    	{
											InAppProduct prod = new InAppProduct(sku, purchaseData);
											
											// Only state 0 in the purchase JSON counts as bought.
											if(prod.isPurchased())
											{
						                    	// garde en préférence le données nécessaire à titre de contrôle par l'application
				                        		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, prod.toString());
											}
											else
											{
							                    // pas de flag WATCHED en cas produit non-acheté
				                        		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
											}
				                    	}
				                    	catch (Exception e)
				                    	{			                    		
										}
				                    }
				                    else
				                    {
		                        		// pas de flag WATCHED si problème signature
			                    		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
				                    }
				                }
		                	 }
		                }
						 // Pagination ends as soon as the service omits the token.
						 String token = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
						 continuationToken = token;						 						 						 						
					}
					while (!TextUtils.isEmpty(continuationToken));																		
				}
				catch (Exception e)
				{
				}
				finally
				{
					// onDone reaches the caller only after every page has been handled or an
					// exception stopped the loop.
					if(!isDone)
					{
						isDone = true;
						if(listener != null)
							listener.onDone();
					}
					// déconnexion du service
					unBindService(context);
				}				
			}
			
		});
	}

	//
	// exécution d'achat in-app
	//
	public void performPurchase(final Activity act, final int requestCode, final IBillingPurchase listener)
	{
		// The Activity serves as the binding Context; IBillingPurchase extends IBilling, so the
		// listener fits bindService.
		bindService(act, listener, new ServiceConnection()
		{
			private boolean isDone = false;

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				  if(!isDone)
				  {
					isDone = true;
					if(listener != null)
						listener.onDone();
				  }
			}

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				// Set outside the try, before any service call can throw.
				mService = IInAppBillingService.Stub.asInterface(binder);
				try
				{
				      // Asks whether in-app billing works for this package at API version 3 before
				      // requesting a buy intent.
				      int response = mService.isBillingSupported(3, act.getPackageName(), ITEM_TYPE_INAPP);
				      if (response == 0)
				      {
				    	  // article actif
				    	  String sku = "premium.upgrade";
				    	  // identifiant aléatoire utilisé comme developer payload
				    	  SecurityProvider secProvider = new SecurityProvider();
				    	  // A random UUID becomes the developer payload; the service returns it in
				    	  // the purchase JSON, where InAppProduct keeps it as payLoad, the key
				    	  // seed for toString.
				    	  String  developerPayload = secProvider.getRandomUUID();
				    	  // The hard-coded SKU above is the only product this method can buy.
				    	  Bundle buyIntentBundle = mService.getBuyIntent(3, act.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);				    	  				    	  
				    	  
				    	  int responseCode = -1;
						 
						 Object objRC = buyIntentBundle.get("RESPONSE_CODE");
	                        if (objRC instanceof Integer)
	                        {
	                        	responseCode = ((Integer)objRC).intValue();
	                        }
	                        else if (objRC instanceof Long)
	                        {
	                        	responseCode = ((Long)objRC).intValue();
	                        }
				    	  
							// Any non-zero code ends quietly with onDone and no purchase screen.
							if(responseCode == 0)
							{						
								// The reply carries a PendingIntent that opens the Play purchase
								// screen.
								PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
								// The result reaches the Activity's onActivityResult with
								// requestCode; the three zeros are the flag mask, flag values and
								// extra flags, and the empty Intent is the fill-in.
								act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),Integer.valueOf(0));
							}
				      }
				      else 
				      {
				          // Only code 3 reports lack of support; other failures just end with
				          // onDone.
				          if (response == 3 && listener != null)
				          {
				        	  listener.onNotSupported();
				          }
				      }				      				      
				}
				catch (IntentSender.SendIntentException e)
				{
				}
				catch (RemoteException e)
				{					
				}				
				catch (Exception e)
				{					
				}				
				finally
				{
					// onDone fires right after the purchase screen is launched, before the user
					// finishes, so callers must learn the purchase result from onActivityResult.
					if(!isDone)
					{
						isDone = true;
						if(listener != null)
							listener.onDone();
					}
					// déconnexion du service
					unBindService(act);
				}				
			}
			
		});
	}

	//
	// consomme tous les achats InApp compatibles avec GooglePlay
	//
	public void consumePurchase(final Context context, final IBilling listener)
	{
		// Consumes each verified purchased item with its purchase token, then records the
		// encrypted summary in WATCHED.
		bindService(context, listener, new ServiceConnection()
		{
			private boolean isDone = false;
			
			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				  if(!isDone)
				  {
					isDone = true;
					if(listener != null)
						listener.onDone();
				  }
			}

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				try
				{
					mService = IInAppBillingService.Stub.asInterface(binder);
					
			      // récupère la liste des produits
					String continuationToken = null;
					do
					{
						 Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
						 int responseCode = -1;
						 
						 Object objRC = ownedItems.get("RESPONSE_CODE");
	                        if (objRC instanceof Integer)
	                        {
	                        	responseCode = ((Integer)objRC).intValue();
	                        }
	                        else if (objRC instanceof Long)
	                        {
	                        	responseCode = ((Long)objRC).intValue();
	                        }
		                                               		                    
						// Unlike the other readers, a bad code or a missing list skips the page
						// without clearing WATCHED.
						if(responseCode == 0 &&
						        ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) &&
						        ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) &&
						        ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
						{
		                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
		                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		                ArrayList<String>  signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

		                SecurityProvider secProvider = new SecurityProvider();
		                
		                // Consumption happens per item inside the loop, so an exception midway
		                // leaves earlier items consumed and later ones untouched.
		                for (int i = 0; i < purchaseDataList.size(); ++i)
		                {
		                    String purchaseData = purchaseDataList.get(i);
		                    String signature = signatureList.get(i);
		                    String sku = ownedSkus.get(i);
		                    
							String phrase = Configuration.getAppContext().getResources().getString(R.string.app_version) + Configuration.getAppContext().getResources().getString(R.string.app_name);
							byte[] desKey = secProvider.getMD5Hash(phrase);
							
							byte[] b64a = secProvider.decodeFromBase64NoURL(Configuration.key1);
							byte[] pl = secProvider.decrypt(desKey, b64a);
							String k = secProvider.encodeToBase64NoURL(pl);
		                     
		                    if(secProvider.verify(secProvider.generatePublicKey(k), purchaseData, signature))
		                    {
		                    	try
		                    	{
									// The parsed purchaseToken identifies the purchase to the
									// consume call.
									InAppProduct prod = new InAppProduct(sku, purchaseData);
									
									if(prod.isPurchased())
									{
										// utilise le "purchase token", c'est une identification pour la fonction "consomation"
										mService.consumePurchase(3, context.getPackageName(), prod.getPurchaseToken());
										
				                	
				                    	// garde en préférence le données nécessaire à titre de contrôle par l'application
				                		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, prod.toString());
									}
									else
									{
					                    // pas de flag WATCHED en cas produit non-acheté
				                		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
									}
		                    	}
		                    	catch (Exception e)
		                    	{			                    		
								}

		                    	
		                    }
		                    else
		                    {
                        		// pas de flag WATCHED si problème signature
	                    		DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.WATCHED, null);
		                    }
		                }
						}
						 // Reading the token again means a second page can also be consumed.
						 String token = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
						 continuationToken = token;						 						 						 						
					}
					while (!TextUtils.isEmpty(continuationToken));																		
				}
				catch (Exception e)
				{
				}
				finally
				{
					// déconnexion du service
					unBindService(context);
	            	
					// Here unbinding happens before onDone, the reverse of the other operations.
					if(!isDone)
					{
						isDone = true;
						if(listener != null)
							listener.onDone();
					}
				}				
			}
			
		});

	}

	/**
	 * An inner class, so each instance needs an enclosing BillingProvider; the connection
	 * callbacks above supply it.
	 */
	public class InAppProduct
	{
		private String name = null;
		private String orderID = null;
		private String packageName = null;
		private String productID = null;
		private long purchaseTime = 0;
		private PURCHASESTATE purchaseState = PURCHASESTATE.UNKNOWN;
		private String payLoad = null;
		private String purchaseToken = null;
		
		/**
		 * Throws when data is not valid JSON; callers catch this per purchase.
		 */
		public InAppProduct(String name, String data) throws Exception
		{
			this.name = name;
			JSONObject jData = new JSONObject(data);

			// optString gives an empty string for absent keys, so these fields are never null
			// after parsing.
			orderID = jData.optString("orderId");
			packageName = jData.optString("packageName");
			productID = jData.optString("productId");
			purchaseTime = jData.optLong("purchaseTime");
			// The integer indexes PURCHASESTATE.values(): for example {"purchaseState":0} gives
			// PURCHASED, a missing key gives 4 (UNKNOWN), and 5 or more throws
			// ArrayIndexOutOfBoundsException.
			purchaseState = PURCHASESTATE.values()[jData.optInt("purchaseState", 4)];
			// The payload sent by performPurchase, later the seed of the toString encryption key.
			payLoad = jData.optString("developerPayload");
			purchaseToken = jData.optString("purchaseToken");						
		}
		
		public String getName()
		{
			return this.name;
		}
		
		public String getOrderID()
		{
			return this.orderID;
		}
		
		public String getPackageName()
		{
			return this.packageName;
		}
		
		public String getProductID()
		{
			return this.productID;
		}
		
		public long getPurchaseTime()
		{
			return this.purchaseTime;
		}
		
		public PURCHASESTATE getPurchaseState()
		{
			return this.purchaseState;
		}
		
		/**
		 * True only for state 0; canceled, refunded, expired and unknown all count as not bought.
		 */
		public boolean isPurchased()
		{
			return this.purchaseState == PURCHASESTATE.PURCHASED;
		}
		
		public String getPayLoad()
		{
			return this.payLoad;
		}
		
		public String getPurchaseToken()
		{
			return this.purchaseToken;
		}
		
		/**
		 * Builds JSON with lowercase orderid, purchasetoken and productid, takes its UTF-8 bytes,
		 * encrypts them with the MD5 of payLoad as key and returns the Base64 text stored in
		 * WATCHED.
		 */
		public String toString()
		{
			// Returned unchanged when any step below throws.
			String res = "WHVbtMuT4JM0MQdRZhYtCh9vvp";
			try
			{
				// création d'un objet à partir de produit acheté
				JSONObject jData = new JSONObject();
				
				jData.put("orderid", this.orderID);
				jData.put("purchasetoken", this.purchaseToken);
				jData.put("productid", this.productID);

				String j = jData.toString();
				
				SecurityProvider secProvider = new SecurityProvider();
				
				// The Base64 encode followed by a decode gives back the same bytes before
				// encryption.
				byte[] pl = secProvider.decodeFromUTF8(j);
				j = secProvider.encodeToBase64(pl);
				
				pl = secProvider.decodeFromBase64(j);
				// The key depends on payLoad, so a different developer payload produces different
				// ciphertext for the same order.
				byte[] k = secProvider.getMD5Hash(this.payLoad);
				byte[] encPl = secProvider.encrypt(k, pl);

				res = secProvider.encodeToBase64(encPl);
			}
			catch (Exception e)
			{				
			}
			
			return res;
		}
	};
	
	//
	// listener standard Billing
	//
	public interface IBilling
	{
		/**
		 * Called once per operation when it finishes, fails, or loses the service connection.
		 */
		public void onDone();
	}
	
	//
	// listener pour Achat
	//
	public interface IBillingPurchase extends IBilling
	{
		/**
		 * Called only when isBillingSupported returns 3, and always before onDone.
		 */
		public void onNotSupported();
	}      
}
