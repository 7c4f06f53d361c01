/*
 * Shows a paged list of items fetched as a JSON array. The page field is an offset sent with each
 * request. Pull-to-refresh resets it to 0, so the lists are rebuilt, and the footer button fetches
 * the next batch, which is appended. Results are kept in three parallel lists that share one
 * index. Tapping a row opens DetilActivity with that row's shortened title and image URL.
 */
package com.zalrito.ndrakor;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends Fragment {

    View view;
    boolean error;
    /**
     * A value of 0 makes onPostExecute replace the lists rather than append to them, and each
     * successful parse raises it by 10.
     */
    int page;

    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    Button lblMore;
    /**
     * Overwritten in onCreateView. The query ends in "page=" so the offset can be appended
     * directly.
     */
    String URL = "http://media.example/json/update_2.php?ini=NAMAPAKET&page=";

    /**
     * d_title, d_image and d_link are filled in step, so index i in each refers to the same JSON
     * entry.
     */
    List<String> d_title = new ArrayList<String>();
    List<String> d_image = new ArrayList<String>();
    List<String> d_link = new ArrayList<String>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_update, container, false);

        URL = Utils.Url_get_update;
        URL = URL.replace("NAMAPAKET", MainActivity.NAMA_PAKET);

        listView = view.findViewById(R.id.listData);
        swipeRefreshLayout = view.findViewById(R.id.segarkan);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {

                        // Set before the task starts, so the request asks for offset 0 and the
                        // response replaces the old rows.
                        page = 0;

                        new Syn_Load_Data().execute();
                    }
                }
        );

        lblMore = new Button(getContext());
        lblMore.setText("Load more");
        lblMore.setTextColor(Color.parseColor("#FFFFFF"));
        lblMore.setBackground(getResources().getDrawable(R.drawable.side_nav_bar2));
        lblMore.setTextSize(13);
        lblMore.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        lblMore.setPadding(8, 50, 8, 50);

        // Must be set before the first load is started further down.
        page = 0;
        lblMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a load is running, so two tasks can't fetch the same offset
                // and append it twice.
                if (!swipeRefreshLayout.isRefreshing()) {
                    new Syn_Load_Data().execute();
                }
            }
        });

        new Syn_Load_Data().execute();

        // Added before any adapter is set, because setAdapter first runs in onPostExecute, and
        // older platform versions only accept footers before an adapter is set.
        listView.addFooterView(lblMore);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title = d_title.get(position);
                String img_url = d_image.get(position);

                Intent myIntent = new Intent(getContext(), DetilActivity.class);
                // For example, "Some Title Eps 12" becomes "Some Title". A title without " Eps" is
                // passed whole, trimmed.
                String judul = title.split(" Eps")[0].trim();

                myIntent.putExtra("judul", judul);
                myIntent.putExtra("imgurl", img_url);

                startActivity(myIntent);
            }
        });

        return view;
    }

    public class Syn_Load_Data extends AsyncTask<String, String, String> {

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
            error = false;

            try {
                // An empty or non-JSON result throws here, which shows the toast and leaves the
                // lists and page unchanged.
                JSONArray jsonarray = new JSONArray(result);
                // New list objects are created on a reset, so the previous adapter's data isn't
                // changed underneath it.
                if (page == 0) {
                    d_title = new ArrayList<String>();
                    d_image = new ArrayList<String>();
                    d_link = new ArrayList<String>();
                }

                for (int idx = 0; idx < jsonarray.length(); idx++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(idx);

                    // getString throws if a key is missing. Entries added before that point stay
                    // in the lists, but page is not advanced.
                    String title = jsonobject.getString("title");
                    String img_url = jsonobject.getString("image");
                    String link_key = jsonobject.getString("link");

                    d_title.add(title);
                    d_image.add(img_url);
                    d_link.add(link_key);
                }

                // A new adapter is built over the full lists each time. Because setAdapter scrolls
                // back to the top, the next call restores the position.
                CustomAdapter adapter = new CustomAdapter(getContext(), d_title, d_image);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                // If the adapter counts one row per title, then after a second batch with 20
                // titles and 10 new ones this selects position 9, the last row of the earlier
                // batch.
                listView.setSelection(adapter.getCount() - jsonarray.length() - 1);

                // A batch shorter than 10 is treated as the last one. A final batch of exactly 10
                // keeps the button enabled until the next load comes back short or empty.
                if (jsonarray.length() < 10) {
                    lblMore.setEnabled(false);
                    lblMore.setText("Habis, no more");
                } else {
                    lblMore.setEnabled(true);
                    lblMore.setText("Load more");
                }
                // The offset advances by 10 no matter how many entries came back.
                page += 10;

            } catch (JSONException e) {
                error = true;
            }

            // Turning the spinner off here also lets the footer button start loads again.
            swipeRefreshLayout.setRefreshing(false);
            if (error) {
                Toast.makeText(getContext(), "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                // The request is URL, then the offset, then Utils.App_versi. For example, page 20
                // gives "...page=20" followed by App_versi.
                conn = (HttpURLConnection) new URL(URL + String.valueOf(page) + Utils.App_versi).openConnection();
                InputStream in = conn.getInputStream();
                InputStreamReader r = new InputStreamReader(in);
                
                int i = r.read();
                while (i != -1) {
                    response = response + (char) i;
                    i = r.read();
                }
            } catch (Exception e) {
                error = true;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return response;
        }

    }
}
