/*
 * Puts UpdateFragment in as the whole content of the screen, with no layout of its own, and opens
 * RequestActivity from a menu that holds one Request entry.
 */
package com.zalrito.ndrakor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {

    /**
     * Copied from Utils once, when MainActivity loads, so a later change to Utils.App_paket does
     * not reach it.
     */
    public static String NAMA_PAKET = Utils.App_paket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new UpdateFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Request");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection opens the request page, since Request is the only item
        // onCreateOptionsMenu adds.
        startActivity(new Intent(this, RequestActivity.class));
        return true;
    }
}
