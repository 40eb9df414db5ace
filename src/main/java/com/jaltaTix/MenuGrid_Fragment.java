/*
 * Shows the main menu as a grid of modules. onCreateView, unless the connection status is 0, reads
 * the arguments, hides the menu and back buttons, sets the theme's header title and fills the grid
 * from ThemeSettings.getGridItems; a tap opens the module at that position. GridHandler maps codes
 * 0 to 3 to an error toast with going back, an adapter refresh, saving the admin code, and
 * rebuilding the grid.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuGrid_Fragment extends BizMenuFragment{

	/**
	 * Weak-reference handler; messages are dropped once the fragment is collected.
	 */
	private final GridHandler handler = new GridHandler(this);
    /**
     * Kept in a field so the click listener reads the same list the adapter shows.
     */
    ArrayList<HashMap<String, String>> menuItems;
    ModuleGridAdapter gridAdapter ;

    private void setupMenu(){
        hideMenuButton();
        hideBackButton();
        String headerTitle = ThemeSettings.getHeaderTitle();
        setHeaderTitle(headerTitle);
        setupGrid();

    }

    private void setupGrid(){
        GridView androidGridView=(GridView)rootView.findViewById(R.id.gridList);
        menuItems = ThemeSettings.getGridItems();
        gridAdapter = new ModuleGridAdapter(activity,menuItems);
        androidGridView.setAdapter(gridAdapter);
        androidGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row's "biz_mod_mod_id" is passed to openMenuItem together with its
                // position.
                openMenuItem(position,menuItems.get(position).get("biz_mod_mod_id"));
            }
        });

        ((BaseActivity) getActivity()).dismissProgress();
    }

    /**
     * Only forwards the result to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {


        super.onActivityResult(requestCode, responseCode,
                data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.frame_menugrid, container, false);
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        sqlRunner = new devTools.DatabaseHelper(activity);
        int connectionStatus =getConnectionStatus();
        // Status 0 goes back instead of building the grid.
        if (connectionStatus != 0) {
            readArguments();
            setupMenu();
        }else{
            ((BaseActivity) getActivity()).goBack(true);
        }
        return rootView;
    }
	


	private static class GridHandler extends Handler
	{
		private final WeakReference<MenuGrid_Fragment> fragmentRef; 
		
		  public GridHandler(MenuGrid_Fragment fragment)
		  {
			  fragmentRef = new WeakReference<MenuGrid_Fragment>(fragment);
		  }
		  
		  @Override
	        public void handleMessage(Message msg)
	        {
			  final MenuGrid_Fragment fragment = fragmentRef.get();
			  if (fragment != null) {
			  // Code 0 shows errorMessage as an error toast and goes back; code 3 rebuilds the
			  // grid from the current grid items.
			  if(msg.what==0){
				  devTools.AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage,"error");
                  ((BaseActivity) fragment.getActivity()).goBack(true);
			  }
			  if(msg.what==1){
				  fragment.gridAdapter.notifyDataSetChanged();
			  }
			  if(msg.what==2){
				 fragment.saveAdminCode();
			  }

              if(msg.what==3){
                  fragment.setupGrid();
              }
              super.handleMessage(msg);
		  }
		  
	  }
}
}
