/*
 * Hosts the app's main tabs in a ViewPager and switches between them on request. Other screens
 * reach a tab by starting this activity with a "fragment_type" extra and CLEAR_TOP|SINGLE_TOP, so
 * an existing instance receives the intent in onNewIntent; handleIntent then calls selectTab. Type
 * 1 maps to page 1, type 5 to page 3, and type 2 or any other value to page 2; fragmentType
 * records the last request and steers back-key and volume-key handling.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.File;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.widgets.CustomViewPager;

import android.support.v4.view.ViewPager;
import unnamed.ThemeHelper;
import unnamed.MainPagerListener;
import unnamed.MainPagerAdapter;
import unnamed.NavigationFragment;
import unnamed.FileCopier;

public class MainActivity extends Activity {

    private ViewPager pager;
    private MainPagerAdapter pagerAdapter; 
    public int fragmentType = 2; 
    public boolean configurationChanging = false;
    
    public static ViewPager getPager(MainActivity activity) {return activity.pager;}
    
    public static void openMapTab(Context context) {
    	// Type 5 selects pager page 3 and routes volume keys to the work fragment.
    	startTab(context, 5); 
    }
    
    static void openFieldsTab(Context context) {
    	startTab(context, 1); 
    }
    
    public static void openHomeTab(Context context) {
    	startTab(context, 2); 
    }
    
    /**
     * Opens tab type 1 and hands baselineId to the navigation fragment through the
     * "navigation_newfield" extra.
     */
    static void startNewField(Context context, long baselineId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("fragment_type", 1);
		intent.putExtra("navigation_newfield", baselineId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
    }
    
    static void startTab(Context context, int fragmentId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("fragment_type", fragmentId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
    }
    
    public CustomViewPager getViewPager() { return (CustomViewPager)pager;}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go first to the work fragment, and only while the map tab is selected;
        // anything it declines falls through.
        if (fragmentType == 5 && pagerAdapter.getWorkFragment().handleVolumeKey(keyCode, event)) {
        	return true;
        }
        // The default handling starts tracking the back key, so onBackPressed runs on its release.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this);
        // Disables default key handling, so unhandled keys start no default action.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
		setContentView(R.layout.main_pager);
		getWindow().getDecorView().setSystemUiVisibility(0);
	    pager = (ViewPager) MainActivity.this.findViewById(R.id.main_pager);
	    pagerAdapter = new MainPagerAdapter(this, getFragmentManager());
	    pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(1);
		pager.setOffscreenPageLimit(3); // do not destroy inactive pages
		pager.setOnPageChangeListener(new MainPagerListener(this));
		
		// The launching intent decides the first tab; with no "fragment_type" extra it is type 2,
		// page 2.
		handleIntent(getIntent());
	}  
    
	@Override
	protected void onResume() {
		super.onResume();
		ThemeHelper.applyTheme(this);
	}   
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent() keeps returning the launching intent.
		handleIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		// Pages are refreshed once with configurationChanging true and once with it false, so code
		// reading that public flag sees both states.
		configurationChanging = true;
	    pagerAdapter.refreshPages();
	    configurationChanging = false;
	    pagerAdapter.refreshPages(); 
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity only on type 2; from any other tab it returns there through
		// openHomeTab.
		if(fragmentType == 2) {
		   finish();
		} else
			openHomeTab(this);
	}
    
	protected void handleIntent(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri url = intent.getData();
            // A file-scheme VIEW intent has its file copied into the app's private files folder as
            // key.ask, replacing any earlier copy.
            if (url.getScheme().equals("file")) {
            	String privateFileName = getFilesDir() + "/key.ask";
            	FileCopier.copyFileOverwrite(new File(url.getPath()), new File(privateFileName), true);
            	
            }
        }
        
        int requestedFragmentType = intent.getIntExtra("fragment_type", 2);
        // -1 when no id was sent; it is still passed on for type 1.
        long requestedId = intent.getLongExtra("navigation_newfield", -1);

        selectTab(requestedFragmentType);	    
        if (requestedFragmentType == 1) {
        	NavigationFragment navigationFragment = (NavigationFragment)pagerAdapter.getPage(1).getFragment();
        	// The id is dropped if the navigation page has no fragment yet.
        	if (navigationFragment != null) {
        		navigationFragment.setBaselineFieldId(requestedId);
        	}
        }
	}

	public void selectTab(int fragmentType) {
		this.fragmentType = fragmentType;
		int pagerIndex = 2;
		switch (fragmentType) {
		case 1:
			pagerIndex = 1;
			break;
		case 5:
			pagerIndex = 3;
			break;
		case 2:
			pagerIndex = 2;
			break;
		}
		pager.setCurrentItem(pagerIndex);
	}

}
