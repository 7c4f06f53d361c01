/*
 * Loads a block of text from a server, renders it as HTML in a label, and reloads it on
 * pull-to-refresh. onCreate builds the request URL, wires the listeners and starts the first load.
 * Each load is a fresh Syn_Load_Data task: it turns the spinner on, reads the whole response on a
 * worker thread, then shows the text and a toast if the request failed. The task and the activity
 * share the URL and error fields.
 */
package com.zalrito.ndrakor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestActivity extends AppCompatActivity {

    /**
     * The initial value is overwritten in onCreate by Utils.Url_get_request, with its NAMAPAKET
     * token replaced by MainActivity.NAMA_PAKET.
     */
    String URL = "http://media.example/json/list_eps_22.php?ini=NAMAPAKET";
    /**
     * Cleared in onPreExecute, set by doInBackground on any exception, and read in onPostExecute
     * to decide on the toast.
     */
    boolean error;
    Button btnReq;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView lblInfo;

    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_request);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        // Must run before the first Syn_Load_Data is started below, because doInBackground reads
        // URL.
        URL = Utils.Url_get_request;
        URL = URL.replace("NAMAPAKET", MainActivity.NAMA_PAKET);

        getSupportActionBar().setTitle("Request");
        getSupportActionBar().setSubtitle("Tempat buat request film / drama");

        btnReq = findViewById(R.id.btnReq);
        swipeRefreshLayout = findViewById(R.id.segarkan);
        lblInfo = findViewById(R.id.lblInfo);

        // Empties the label so it shows nothing until the first response arrives.
        lblInfo.setText("");

        btnReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing for Utils.App_paket, and the system chooses which app
                // handles the link.
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + Utils.App_paket));
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // A new task is created each time because an AsyncTask instance can only
                        // be executed once.
                        new Syn_Load_Data().execute();
                    }
                }
        );

        new Syn_Load_Data().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread whose return value is passed to onPostExecute.
     */
    public class Syn_Load_Data extends AsyncTask<String, String, String> {

        /**
         * Each task starts with an empty string, so a request that fails before any data arrives
         * produces "" and leaves the label empty.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            error = false;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            swipeRefreshLayout.setRefreshing(false);
            lblInfo.setText(Html.fromHtml(result.trim()));

            if (error) {
                Toast.makeText(RequestActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                // timestamp parameter keeps the response from being served from a cache
                conn = (HttpURLConnection) new URL(URL + "&ulala=" + String.valueOf(System.currentTimeMillis())).openConnection();
                // Any failure, including an HTTP error status, lands in the catch block, which
                // sets error and keeps whatever was read so far.
                InputStream in = conn.getInputStream();
                InputStreamReader r = new InputStreamReader(in);
                
                // Reads one char at a time until read returns -1 at end of stream, decoding with
                // the platform default charset.
                int i = r.read();
                while (i != -1) {
                    response = response + (char) i;
                    i = r.read();
                }
            } catch (Exception e) {
                error = true;
            } finally {
                // conn stays null if building the URL or opening the connection threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return response;
        }
    }
}
