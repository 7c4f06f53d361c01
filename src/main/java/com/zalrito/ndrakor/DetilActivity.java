/*
 * Shows one drama's episode list and lets the user play or download an episode from one of up to
 * four servers. onCreate reads the title and cover URL from the intent, and Syn_Load_Data fetches
 * a JSON array into three parallel lists that back the ListView. Tapping a row builds a server
 * chooser from the row's ";;"-separated links and sets URL2; Syn_Cek_URL_Video then fetches URL2
 * and offers to stream the returned address in the embedded player or hand it to DownloadManager.
 * Interstitial ads are loaded on exit, on playback and on a repeating one-second timer while
 * playing, and favorites and the last watched episode are kept in SharedPreferences keyed by the
 * title.
 */
package com.zalrito.ndrakor;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetilActivity extends AppCompatActivity {

    /**
     * Only a default: onCreate replaces it with Utils.Url_get_eps before any request runs, with
     * the NAMAPAKET token swapped for MainActivity.NAMA_PAKET.
     */
    String URL = "http://drama.example/json/list_eps_22.php?ini=NAMAPAKET";
    String URL2, txtImgUrl, txtJudul;
    /**
     * Set to true by either background task when its request or parsing fails, and reset in each
     * task's onPreExecute. It is shared by both tasks, so it reflects whichever task wrote it
     * last.
     */
    Boolean error;
    /**
     * Time of the last single back press, used to require a second press within 2000 ms to leave.
     */
    long nw;
    /**
     * Playback position captured in onPause and written back into the player when an interstitial
     * closes.
     */
    int durasi;
    String isFavorite, JUDULVIDEO;
    /**
     * d_title, d_image and d_link are parallel: index i of each holds the same episode, so a list
     * position picks the matching title and link.
     */
    List<String> d_title = new ArrayList<>();
    List<String> d_image = new ArrayList<>();
    List<String> d_link = new ArrayList<>();
    ListView listView;
    ImageView btnLastView,  imgCover;
    ImageView imgFavorite;
    RelativeLayout untukView;
    AlertDialog.Builder aksiPilihan;
    SwipeRefreshLayout swipeRefreshLayout;
    JCVideoPlayerStandard jvPlayer;
    View view;
    SharedPreferences sharedPreferences, shareLastView;
    InterstitialAd interstitialAd;


    ScheduledExecutorService sc;

    @Override
    protected void onPause() {
        super.onPause();
        // An interstitial covering the screen also pauses this activity, so the position saved
        // here is the one restored in onAdClosed.
        durasi = jvPlayer.getCurrentPositionWhenPlaying();
    }

    @Override
    public void onBackPressed() {

        // Lets the video player consume the press first, for example to leave fullscreen, before
        // the exit logic runs.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        // Two presses within 2 seconds exit after stopping the ad timer and requesting an ad;
        // otherwise the press is only recorded and a hint is shown.
        if (nw + 2000 > System.currentTimeMillis()) {
            stopHitungan();
            tampilkanIklan();
            super.onBackPressed();
        } else {
            Toast.makeText(DetilActivity.this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
            nw = System.currentTimeMillis();
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the repeating ad timer so it does not keep posting work to a destroyed activity,
        // then releases any playing video.
        stopHitungan();
        JCVideoPlayer.releaseAllVideos();
        super.onDestroy();
    }

    /**
     * Creates the interstitial and its listener once; tampilkanIklan must not be called before
     * this. Showing is driven by the listener: each load that succeeds is displayed immediately in
     * onAdLoaded.
     */
    void SiapkanIklan() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Utils.Ads_interstitial);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                // Restores the position saved in onPause so playback resumes where it was when the
                // ad appeared.
                jvPlayer.seekToInAdvance = durasi;
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {

                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Only starts a load; the ad appears later through onAdLoaded. Utils.Ads_test_device selects a
     * request that marks one device as a test device.
     */
    void tampilkanIklan() {
        if (Utils.Ads_test_device) {
            interstitialAd.loadAd(new AdRequest.Builder()
                    .addTestDevice("958A70CCF41EA5AC0D987C968C143E4B")
                    .build());
        } else {
            interstitialAd.loadAd(new AdRequest.Builder()
                    .build());
        }
    }

    /**
     * Starts a one-second ticker for ads during playback, stopping any earlier one first so
     * repeated plays do not stack timers. The counter lives in the task and is only touched on the
     * UI thread. With Ads_detik of 60, the first tick runs at once with x = 1, so x reaches 61 at
     * the 60-second mark, an ad is requested and the count restarts.
     */
    void mulaiHitungan() {
        stopHitungan();
        sc = Executors.newSingleThreadScheduledExecutor();
        sc.scheduleAtFixedRate(new Runnable() {
            int x = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        x++;
                        if (x > Utils.Ads_detik) {
                            tampilkanIklan();
                            x = 0;
                        }
                    }
                });

            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Safe to call when no timer was ever started, since sc stays null until mulaiHitungan runs.
     */
    void stopHitungan() {
        if (sc != null) {
            sc.shutdown();
            sc.shutdown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_detil);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.side_nav_bar));

        // The NAMAPAKET token is replaced with the package name to form the episode list endpoint
        // that Syn_Load_Data queries.
        URL = Utils.Url_get_eps;
        URL = URL.replace("NAMAPAKET", MainActivity.NAMA_PAKET);

        // The caller must supply both "imgurl" and "judul" extras; trimmed title text is the key
        // for all stored preferences below.
        txtImgUrl = getIntent().getExtras().getString("imgurl").trim();
        txtJudul = getIntent().getExtras().getString("judul").trim();
        getSupportActionBar().setTitle("Detil Film / Drama");
        getSupportActionBar().setSubtitle(txtJudul);
        listView = findViewById(R.id.listData);
        imgFavorite = findViewById(R.id.btnFavorit);
        imgCover = findViewById(R.id.imgCover);
        btnLastView = findViewById(R.id.btnLastView);
        jvPlayer = findViewById(R.id.vidPlayer);
        untukView = findViewById(R.id.untukView);

        jvPlayer.setVisibility(View.GONE);
        imgCover.setVisibility(View.VISIBLE);

        view = this.getCurrentFocus();

        // The "Favorite" file stores, per title, "1" or "0" plus a "Cover"+title entry holding the
        // cover URL; "LastView" stores, per title, the name of the last episode played.
        sharedPreferences = getSharedPreferences("Favorite", MODE_PRIVATE);
        shareLastView = getSharedPreferences("LastView", MODE_PRIVATE);
        isFavorite = sharedPreferences.getString(txtJudul, "0");

        if (isFavorite.equals("1")) {
            imgFavorite.setImageResource(R.drawable.ic_favorite_pink_24dp);
        } else {
            imgFavorite.setImageResource(R.drawable.ic_favorite_putih_24dp);
        }

        btnLastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "0" is the default and means no episode of this title has been played yet.
                String LastVideo = shareLastView.getString(txtJudul.trim(), "0");
                if (LastVideo.equals("0")) {
                    Snackbar.make(untukView, "Belum ada eps yang kamu tonton", 5000).show();
                } else {
                    Snackbar.make(untukView, "Eps yang terakhir kamu tonton adalah \n" + LastVideo, 7000).show();
                }
            }
        });

        imgFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles between "1" and "0" and always rewrites the cover URL, so the stored
                // cover stays current in both states.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (isFavorite.equals("0")) {
                    imgFavorite.setImageResource(R.drawable.ic_favorite_pink_24dp);
                    isFavorite = "1";
                    editor.putString(txtJudul, "1");
                    editor.putString("Cover" + txtJudul, txtImgUrl);
                    Toast.makeText(DetilActivity.this, "Ditambahkan ke daftar Favorite", Toast.LENGTH_SHORT).show();
                } else {
                    imgFavorite.setImageResource(R.drawable.ic_favorite_putih_24dp);
                    isFavorite = "0";
                    editor.putString(txtJudul, "0");
                    editor.putString("Cover" + txtJudul, txtImgUrl);
                    Toast.makeText(DetilActivity.this, "Dihapus dari daftar Favorite", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });


        // The cover view is loaded through Fresco with a blur of radius 14 applied; passing the
        // old controller lets Fresco reuse it.
        SimpleDraweeView draweeView = findViewById(R.id.imgCover);
        BlurPostprocessor postprocessor = new BlurPostprocessor(this, 14);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(txtImgUrl))
                .setPostprocessor(postprocessor)
                .build();
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(draweeView.getController())
                        .build();
        draweeView.setController(controller);

        swipeRefreshLayout = findViewById(R.id.segarkan);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Syn_Load_Data().execute();
            }
        });

        // Fresh lists are created before the first load starts; Syn_Load_Data replaces them again
        // when its response parses.
        d_title = new ArrayList<>();
        d_image = new ArrayList<>();
        d_link = new ArrayList<>();
        new Syn_Load_Data().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int posisi, long id) {
                String titleList = d_title.get(posisi);
                JUDULVIDEO = titleList;

                String pilihan = "";
                // Links are split on ";;" and only non-blank entries become choices, each labeled
                // with its 1-based position in the split. For "a;;;;c" the split is ["a","","c"],
                // giving labels " > Server #1" and " > Server #3", separated by ";" so the next
                // split yields one dialog item each.
                String[] arrayLink = d_link.get(posisi).split(";;");
                for (int i = 0; i < arrayLink.length; i++) {
                    if (!arrayLink[i].trim().equals("")) {
                        if (i >= arrayLink.length - 1) {
                            pilihan += " > Server #" + String.valueOf(i + 1);
                        } else {
                            pilihan += " > Server #" + String.valueOf(i + 1) + ";";
                        }
                    }
                }

                final String arrayServer[] = pilihan.split(";");

                // When every link is blank no dialog is shown and the user gets a message instead.
                if (!pilihan.trim().isEmpty()) {
                    aksiPilihan = new AlertDialog.Builder(DetilActivity.this);
                    aksiPilihan.setCancelable(true);
                    aksiPilihan.setTitle(titleList);
                    aksiPilihan.setItems(arrayServer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog index does not match the link index when blanks were
                            // skipped, so the server number is recovered from the label's digits.
                            // In the example above, tapping the second item reads "3" and selects
                            // arrayLink[2] with Utils.Url_server3.
                            which = Integer.parseInt(arrayServer[which].replaceAll("\\D", "")) - 1;
                            String LINK = arrayLink[which].trim();

                            // Only indices 0 to 3 map to a server base URL; any higher index
                            // leaves URL2 as it was from an earlier selection.
                            if (which == 0) {
                                URL2 = Utils.Url_server1 + LINK;
                            }
                            if (which == 1)
                                URL2 = Utils.Url_server2 + LINK;

                            if (which == 2)
                                URL2 = Utils.Url_server3 + LINK;

                            if (which == 3)
                                URL2 = Utils.Url_server4 + LINK;

                            new Syn_Cek_URL_Video().execute();


                        }
                    });
                    AlertDialog alert = aksiPilihan.create();
                    alert.show();
                } else {
                    Toast.makeText(DetilActivity.this, "Maaf yah, untuk sementara video sedang dalam perbaikan :-)", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The interstitial is prepared, then a load is requested, so one ad is shown as the screen
        // opens once it loads.
        SiapkanIklan();
        tampilkanIklan();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like a confirmed back press: stop the timer, request an ad and
        // close.
        if (item.getItemId() == android.R.id.home) {
            stopHitungan();
            tampilkanIklan();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches URL2 on a background thread while a non-cancelable progress dialog blocks the
     * screen; the response body is treated as the playable video address.
     */
    public class Syn_Cek_URL_Video extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(DetilActivity.this);
            pd.setCancelable(false);
            pd.setMessage("Sebentar, sedang kontak ke server");
            pd.show();
            // Cleared before the request so a failure from an earlier task does not trigger the
            // error toast here.
            error = false;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            pd.dismiss();
            // The prompt is shown only when the body is non-blank and the part before the first
            // "&ealah=" is non-blank. Both actions still use the whole trimmed body, not just that
            // first part.
            String yangAmanDipakai[] = result.split("&ealah=");
            if (result.trim().isEmpty() == false && yangAmanDipakai[0].trim().isEmpty() == false) {
                AlertDialog.Builder aksiPutarUnduh = new AlertDialog.Builder(DetilActivity.this);
                aksiPutarUnduh.setMessage("Hai, mau di putar atau di unduh?").setPositiveButton("Putar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen episode is stored as the last viewed one for this title
                        // before playback starts.
                        SharedPreferences.Editor editor = shareLastView.edit();
                        editor.putString(txtJudul, JUDULVIDEO);
                        editor.apply();

                        // The blurred cover and the player share space, so the cover is hidden
                        // when the player is shown.
                        imgCover.setVisibility(View.GONE);
                        jvPlayer.setVisibility(View.VISIBLE);
                        jvPlayer.setUp(result.trim(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, JUDULVIDEO);
                        jvPlayer.startVideo();
                        Snackbar.make(untukView, "Biasanya membutuhkan waktu paling lama 1 menit untuk mulai videonya, jika terlalu lama silahkan coba lagi atau gunakan server yang lain :-)", 7000).setAction("Ok mengerti", null).show();
                        tampilkanIklan();
                        // Playback starts the periodic ad timer, and an ad is requested
                        // immediately as well.
                        mulaiHitungan();
                    }
                }).setNegativeButton("Unduh", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The split uses the separator held in resource slas_bintang; only when
                        // URL2 contains it does the code below replace the download address, and
                        // the id is the text up to the first slas_tanya separator.
                        String pembanding[] = URL2.split(getResources().getString(R.string.slas_bintang));
                        String url_video = result.trim();

                        // Links carrying a file id are downloaded directly through the Drive API
                        if (pembanding.length >= 2) {
                            String hasilNya[] = pembanding[1].split(getResources().getString(R.string.slas_tanya));
                            url_video = "https://www.googleapis.com/drive/v3/files/" + hasilNya[0].trim() + "?alt=media&key=YOUR_API_KEY";
                        }


                        Uri uri = Uri.parse(url_video);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // Downloads are allowed on mobile or Wi-Fi but not while roaming, and
                        // appear in the system downloads list.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        request.setTitle(JUDULVIDEO);
                        request.setDescription("File akan disimpan di Unduhan->vDrakor.\nNotif ini akan hilang sendiri ketika unduhan selesai :-)");
                        request.setVisibleInDownloadsUi(true);
                        // The file is named from the episode title through Utils.func_judul_video
                        // with Utils.tipe_video appended, inside a vDrakor folder under the public
                        // Downloads directory.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/vDrakor/" + Utils.func_judul_video(JUDULVIDEO) + Utils.tipe_video);

                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                        Snackbar.make(untukView, "Unduhan sedang dimulai", Snackbar.LENGTH_LONG).show();
                    }
                }).show();

            } else {
                Toast.makeText(DetilActivity.this, "Maaf, server sedang penuh\nSilahkan pilih server yang lain :-)", Toast.LENGTH_LONG).show();
            }

            // A failed request gives an empty body, so this toast can appear together with the
            // server-busy message above.
            if (error) {
                Toast.makeText(DetilActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(URL2);
                connection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                // Reads one character at a time until end of stream, appending to response; an
                // exception partway keeps what was read so far.
                int i = inputStreamReader.read();
                while (i != -1) {
                    response = response + (char) i;
                    i = inputStreamReader.read();
                }
            } catch (Exception e) {
                error = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }

    /**
     * Fetches the episode list as a JSON array of objects with "title", "image" and "link", runs
     * on each pull-to-refresh and once at creation, and drives the swipe indicator on and off.
     */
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
            try {
                // An empty or failed response fails to parse here, which sets error and stops the
                // refresh indicator.
                JSONArray jArray = new JSONArray(result);
                error = false;
                d_title = new ArrayList<>();
                d_image = new ArrayList<>();
                d_link = new ArrayList<>();
                // Each object must have all three keys; getString throws JSONException on a
                // missing one, which ends parsing and goes to the error branch.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);

                    String title = jObject.getString("title");
                    String image = jObject.getString("image");
                    String link = jObject.getString("link");
                    d_title.add(title);
                    d_image.add(image);
                    d_link.add(link);
                }
                // The adapter gets titles and images only; links stay in d_link and are read by
                // position in the item click handler.
                CustomAdapterNoImage adapter = new CustomAdapterNoImage(DetilActivity.this, d_title, d_image);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                listView.setSelection(adapter.getCount() - jArray.length() - 1);
                swipeRefreshLayout.setRefreshing(false);

            } catch (JSONException e) {
                error = true;
                swipeRefreshLayout.setRefreshing(false);
            }
            if (error) {
                Toast.makeText(DetilActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // The request adds the cover URL as the q parameter followed by Utils.App_versi
                // appended directly after it.
                URL url = new URL(URL + "&q=" + txtImgUrl + Utils.App_versi);
                connection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                int i = inputStreamReader.read();
                while (i != -1) {
                    response = response + (char) i;
                    i = inputStreamReader.read();
                }

            } catch (Exception e) {
                error = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }

}
