/*
 * Shows the transitmap layout and makes the action bar's home item act as up: tapping it finishes
 * the activity, and other menu items get the default handling.
 */
package com.velratix.paristransport;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.evbetix.app.paristransport.R;

/**
 * This isn't a document viewer, it's an image only viewer.
 */
public class TransitMapActivity extends Activity
{
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transitmap);
        
        ImageView img = (ImageView) findViewById(R.id.img);
        ActionBar ab = this.getActionBar();
        // Needed as getActionBar might return null
        if (ab != null)
        {
            // Shows only the up arrow, with logo and home icon hidden; its clicks arrive in
            // onOptionsItemSelected as android.R.id.home.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowHomeEnabled(false);                
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Closes this activity instead of starting a parent, so the previous activity on
                // the back stack shows again.
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
}
