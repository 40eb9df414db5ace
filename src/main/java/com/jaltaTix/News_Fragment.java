/*
 * Shows a news list with pull-to-refresh and load-more. onCreateView checks the connection, reads
 * the arguments and calls startLoading. startLoading sets the title and runs fetchNews, whose
 * worker thread downloads a clock icon, fetches the first batch and posts message 2 (0 on
 * failure). The handler rejects an "error" batch or makes it newsItems and calls showNews.
 * showNews records the newest and oldest record ids and wires row clicks, refresh and load-more.
 * The two AsyncTasks fetch newer or older batches by those ids and merge them into newsItems on
 * the UI thread.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.c.AppConfig.ThemeSettings;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.paptap.pt120698a.R;

import devTools.ServerApi;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class News_Fragment extends BizMenuFragment
{
	/**
	 * Holds the fragment through a weak reference, so queued messages from fetchNews do not keep
	 * it reachable.
	 */
	private final News_Fragment.NewsHandler handler = new News_Fragment.NewsHandler(this);
	//data lists
	ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	PullAndLoadListView listView;
	/**
	 * fetchedNews is the first batch, and newsItems is the list the adapter shows.
	 */
	LinkedList<HashMap<String, String>> fetchedNews  = new LinkedList<>();
	LinkedList<HashMap<String, String>> newsItems  = new LinkedList<>();	
	/**
	 * Written in a task's doInBackground and read in its onPostExecute; null after a failed
	 * request.
	 */
	LinkedList<HashMap<String, String>> moreItems  = new LinkedList<>();	
	
	//adapters
	NewsAdapter adapter = null;
	ItemLoader helper =  null;
	
	/**
	 * Id of the last shown record, sent by load-more to ask for older records. Empty until
	 * showNews sets it.
	 */
	String olderRecordId = "";
	/**
	 * Id of the first shown record, sent by refresh to ask for newer records.
	 */
	String newerRecordId = "";
				
	//on view created
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
		{			
 		rootView = inflater.inflate(R.layout.frame_news, viewGroup, false);	
 		activity = (Activity) rootView.getContext();
 		layoutInflater = inflater;
 		sqlRunner = new DatabaseHelper(activity);
		
 		listView = (PullAndLoadListView) rootView.findViewById(R.id.listNews);

		
 		// A status of 0 leaves the screen without loading anything.
 		if(getConnectionStatus() != 0)
 			{
 			readArguments();
 			startLoading();
 			}			
 		else
 			((BaseActivity) getActivity()).goBack(true);			
 		return rootView;
 		}
	
	
	@Override
	public void onPause() 
	{
		if (webView != null) 
			{
	        try 
	        	{
	            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
	           	} 
	        catch (Exception e) 
	        	{
	            if (e.getMessage() != null) 
	            	Log.e("error", e.getMessage());
	        		}
	        }
		if (videoWebView != null) 
			{
	        try 
	        	{
	            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(videoWebView, (Object[]) null);
	           	} 
	        catch (Exception e) 
	        	{
	            if (e.getMessage() != null) 
	            	Log.e("error", e.getMessage());
	        		}
	        }
	 	super.onPause();
		}
	
	
	private void startLoading()
		{		
		//imageLoader
		imageLoader = new ImageLoader(activity);
 			
		setHeaderTitle(bizModName);
		
		fetchNews();
		}
	
	private void fetchNews()
		{
		Thread loader = new Thread(new Runnable() 
			{
			public void run() 
				{
				String themeName;				
					
				try 
					{
					//check inet connection first
					if(AppUtils.isNetworkAvailable(activity) == false)
						{
						errorMessage = AppUtils.getStringPreference("menu_label_230",activity);
						handler.sendEmptyMessage(0) ;
						}
					else							
						{
						themeName = ThemeSettings.getThemeName();
						//svg
						imageLoader.downloadInBackground(String.format("%s/templates/%s/clock.svg",AppUtils.getStringPreference("themeUrl", activity),themeName),String.format("theme/%s",themeName));
						
						// Both record ids are empty here, unlike refresh and load-more, which pass
						// newerRecordId or olderRecordId.
						fetchedNews = ServerApi.getNews(bizId, "", "", activity);
						
						// Message 2 lets the handler inspect the batch before it becomes
						// newsItems.
						handler.sendEmptyMessage(2) ;	
						}
					}
				catch (Exception e)
					{	
					errorMessage = AppUtils.getStringPreference("menu_label_85",activity);
					handler.sendEmptyMessage(0) ;
					}
				}
			});

		loader.start();
		}
	
	
	//handler
			private static class NewsHandler extends Handler
			{
				private final WeakReference<News_Fragment> fragmentRef;
				
				public NewsHandler(News_Fragment fragment) 
					{ 
					fragmentRef = new WeakReference<News_Fragment>(fragment);
					}
				
				@Override
				public void handleMessage(Message msg)
					{				
					News_Fragment listFragment = fragmentRef.get();
					if (listFragment != null)
						{
						if(msg.what == 0)
							{     		
							//display error
							AppUtils.showToast(listFragment.activity,(ViewGroup) listFragment.activity.findViewById(R.id.custom_toast_layout_id),listFragment.errorMessage,"error");
							((BaseActivity) listFragment.getActivity()).dismissProgress();
							((BaseActivity) listFragment.getActivity()).goBack(true);
							}
						if(msg.what == 1)
							{     	
							listFragment.showNews();
							}					
						if(msg.what == 2)
						{     	
						// A first record whose recordID is "error" marks a failed fetch. A
						// different label is toasted and the screen is left.
						if(listFragment.fetchedNews.get(0).get("recordID").equals("error"))
							{
							listFragment.errorMessage = AppUtils.getStringPreference("menu_label_84",listFragment.activity);
							AppUtils.showToast(listFragment.activity,(ViewGroup) listFragment.rootView.findViewById(R.id.custom_toast_layout_id),listFragment.errorMessage,"error");
							((BaseActivity) listFragment.getActivity()).dismissProgress();
							((BaseActivity) listFragment.getActivity()).goBack(true);
							}
						else
							{
							// newsItems now refers to the same list as fetchedNews, so later
							// merges change both.
							listFragment.newsItems = listFragment.fetchedNews;
							
							listFragment.showNews();
							}
						}								
						super.handleMessage(msg);
						}
					}
				}
			
	
	private void showNews()
		{
		// Ids come from the ends of the list; for records 9, 8, 7, newerRecordId is "9" and
		// olderRecordId is "7".
		if(newsItems != null && !newsItems.get(0).get("recordID").equals("error"))
			{
			newerRecordId = newsItems.get(0).get("recordID");
			olderRecordId = newsItems.get(newsItems.size()-1).get("recordID");
			}
		
		// The adapter holds newsItems itself, so the merges in the tasks only need
		// notifyDataSetChanged.
		adapter = new NewsAdapter(activity, newsItems, null);
		listView.setAdapter(adapter);
				
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			//skip the list's header row
			position = position - 1;
			
			try
				{
				Bundle arguments = new Bundle();
				arguments.putString("biz_id", bizId);
				arguments.putString("biz_num_mod", bizNumMod);
				// The opened fragment always gets modID "3" and level "2", whatever this
				// fragment's own modId is.
				arguments.putString("modID", "3");	
				arguments.putString("biz_mod_mod_name", newsItems.get(position).get("headLine").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				arguments.putString("ms_level_no", "2");
				arguments.putString("md_parent", newsItems.get(position).get("recordID"));
				arguments.putString("ms_view_type", newsItems.get(position).get("ms_view_type"));
				arguments.putString("fromMenu", "0");
				
				((BaseActivity) getActivity()).showFragment(arguments);			
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			public void onRefresh()
			{
				// A new task is created per refresh because an AsyncTask instance can execute only
				// once.
				new News_Fragment.NewsRefreshTask().execute();
			}
		});
		
		listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener()
		{
			public void onLoadMore()
			{				
				new News_Fragment.NewsLoadMoreTask().execute();
			}
		});
		
		//dismiss progress
		((BaseActivity) getActivity()).dismissProgress();
		}
		
	//=== news listing 
	private class NewsRefreshTask extends AsyncTask<Void, Integer, Void>
	{
	  /**
	   * A cancelled task skips the request and leaves moreItems as it was.
	   */
	  protected Void doInBackground(Void... args)
	  {
	    if (isCancelled()){}
	    else
	    	{
	    	try 
	    		{
	    		// The batch comes newest first; it is added to the front from its last record
	    		// on, so a batch A, B, C ends up at the head as A, B, C.
	    		moreItems = ServerApi.getNews(bizId, newerRecordId, "", activity);
	    		}
	    	catch (Exception e)
	    		{	
	    		//stop thread
	    		moreItems = null;
	    		return null;
	    		}

	    	}
	    
	    return null;
	  }
	  
	  
	  protected void onPostExecute(Void result)
	  {	 
	    // The batch is merged here, on the UI thread, as the list shows newsItems.
	    if(moreItems != null && !moreItems.get(0).get("recordID").equals("error"))
	    	{
	    	for(int i = moreItems.size() - 1; i >= 0; i--)
	    		newsItems.addFirst(moreItems.get(i));
	    	}
	    
	    // After a merge, the head is the newest record; with no merge the id stays the same.
	    if(newsItems != null && newsItems.size() > 0)
	    	newerRecordId = newsItems.get(0).get("recordID");
	    // This also runs when the request threw, so listView.onRefreshComplete() is still called after a
	    // failed refresh.
	    adapter.notifyDataSetChanged(); 
	    listView.onRefreshComplete();
	    super.onPostExecute(result);
	  }
	  
	  
	  protected void onCancelled()
	  {
	    listView.onLoadMoreComplete();
	  }
	}
	
	
	/**
	 * Fetches records older than olderRecordId and appends them to the end of newsItems.
	 */
	private class NewsLoadMoreTask extends AsyncTask<Void, Integer, Void>
	  {
	    protected Void doInBackground(Void... args)
	    {
	      if (isCancelled()){}
	      else
		  	{
	    	try 
    			{
	    		moreItems = ServerApi.getNews(bizId, "", olderRecordId, activity);
    			}
    		catch (Exception e)
    			{	
    			//stop thread
    			moreItems = null;
    			return null;
    			}	

		  	}
	      
	      return null;
	    }
	    
	    protected void onPostExecute(Void result)
	    {
	      // Merged here, on the UI thread, as the list shows newsItems.
	      if(moreItems != null && !moreItems.get(0).get("recordID").equals("error"))
	    	{
	    	// Appended in server order, so the oldest ends last. For example, 9, 8, 7 plus 6, 5
	    	// becomes 9 to 5, and olderRecordId becomes "5".
	    	for(int i = 0; i < moreItems.size(); i++)
	    		newsItems.add(moreItems.get(i));
	    	}
	    	
	      if(newsItems != null && newsItems.size() > 0)
	    	olderRecordId = newsItems.get(newsItems.size() - 1).get("recordID");
	      adapter.notifyDataSetChanged();
	      // Called whether or not a batch was merged, so the load-more footer always finishes.
	      listView.onLoadMoreComplete();
	      
	      super.onPostExecute(result);
	      } 
	    
	    protected void onCancelled()
	    {
	      listView.onLoadMoreComplete();
	    }
	    } 
}
