/*
 * Shows a photo passed in through Intent extras, downloads a larger version of it with the system
 * DownloadManager into an app folder, and hands the saved file to a "Set As" chooser. onCreate
 * reads the URL and derives a 1080 preview URL and a 1920 download URL. It then picks the storage
 * folder, and Loadfileimage builds the target File from that folder and the file name guessed from
 * the URL. Both buttons call downloader while that file is missing; downloader keeps the enqueue
 * id in refid. The onComplete receiver, registered in onCreate and unregistered in onDestroy,
 * queries that id, shows the saved image and opens the chooser if the wallpaper button asked for
 * it. A download counter kept in SharedPreferences decides when a full-screen ad shows.
 */
package com.sky.Gotwallpaper;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;

/**
 * All state lives in fields because the click listeners, the Glide callbacks and the broadcast
 * receiver all read and write the same values.
 */
public class ZImage extends AppCompatActivity {
    ImageView imageView;
    /**
     * Local copy of the 1920 image, built by Loadfileimage as folder path plus guessed file name;
     * its existence decides whether the buttons download or reuse the file.
     */
    File file;
    String name;
    String type;
    String image;
    String imageurl;
    String Url;
    String heading;
    int i;
    Uri destination;
    /**
     * Set only on KitKat and older, where it equals path; downloader reads it instead of path on
     * those versions.
     */
    String kitkatpath = "";
    String path = "";
    /**
     * Id of the most recent enqueued download; each enqueue overwrites it, and the receiver only
     * ever checks this one id.
     */
    private long refid;
    ArrayList<Long> list;
    final int MY_PERMISSIONS_REQUEST_CODE=123;
    Boolean PERMISSIONGRANTED=false;
    WallpaperManager wallpaperManager;
    DownloadManager mgr ;
    String pixel="1080x1920";
    Button button;
    Button setwallpaper;
    ProgressBar progressBar;
    Boolean retry=false;
    String ShareURi;
    TextView authorname;
    ImageView pexel;
    String reurl;
    Boolean Rundownload = false;
    InterstitialAd mInterstitialAd;
//ads
    AdView mAdView;
    SharedPreferences mPrefs;
    /**
     * Persisted count of downloads since the last ad, read from key "tag" in onCreate.
     */
    int mDownloadCount;
 /**
  * Set by the wallpaper button before a download so that the completion receiver opens the
  * chooser; the download button clears it.
  */
 boolean setwallpapernow=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Viewer_hide);

        setContentView(R.layout.imagepreview);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

//Initialise
        authorname=findViewById(R.id.Authorname);
        pexel=findViewById(R.id.author);
        imageView = findViewById(R.id.news_image1);
        button = findViewById(R.id.download);
        progressBar=findViewById(R.id.progressBar);
        setwallpaper=findViewById(R.id.setwallpaper);
        progressBar.setVisibility(View.VISIBLE);
        //start ads
        try{
            // If this throws, mPrefs stays null and mDownloadCount stays 0; the download click
            // then ends in its NullPointerException catch with only the spinner hidden.
            mPrefs=getSharedPreferences("label",0);
            mDownloadCount=mPrefs.getInt("tag",0);

        }catch (Exception e){
        }
//ad
        MobileAds.initialize(this,getResources().getString(R.string.APP_AD_ID));

       //fullscreen ad
       mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.Interstial_ad_unit));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        //get intent
        Intent intent = getIntent();
        // Concatenating with "" turns a missing extra into the text "null", so the regex calls
        // below always get a String.
        String imager = "" + intent.getStringExtra("imgurl");
       String Author=intent.getStringExtra("Author");
        // The author label is set only for a non-null, non-empty name; otherwise the layout's text
        // stays.
        if(!TextUtils.isEmpty(Author)){
            authorname.setText("PHOTO BY - "+Author);
        }

        //replace std image with 1920; only the last "350", the size, so a photo id holding 350 stays
        imageurl=imager.replaceAll("350(?!.*350)","1920");
        // Same rule as above but with 1080, for a lighter preview; for example "a/350/b350" gives
        // "a/350/b1080" here and "a/350/b1920" in imageurl, and only the 1920 one is downloaded.
        String lowerimage=imager.replaceAll("350(?!.*350)","1080");
        pexel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    startActivity(new  Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pexels.com/")));

                }catch (ActivityNotFoundException e){
                    startActivity(new  Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pexels.com/")));

                }
            }
        });

        //load pic
  Glide.with(this)
                .load(lowerimage)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(ZImage.this, "Retry", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.INVISIBLE);
                        return false;
                    }
                })

            .into(imageView);

        // The request is asynchronous, so the folder code below runs before the user answers;
        // onRequestPermissionsResult makes the folder again when write access is granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.INTERNET};
            requestPermissions(PERMISSIONS, MY_PERMISSIONS_REQUEST_CODE);
        }
         File folder;
        // Picks the download folder: the external storage root on KitKat and older, made with
        // mkdirs, and a fixed path from Lollipop on, made with mkdir, which creates one level
        // only.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            folder = new File(Environment.getExternalStorageDirectory(),"Instawall");
            if(!folder.exists())
            {
                folder.mkdirs();
            }
            kitkatpath=folder.getAbsolutePath();
            path=folder.getAbsolutePath();

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            folder = new File("/storage/emulated/0/Instawall/");
            if (!folder.exists()) {
                folder.mkdir();
            }
            path=folder.getAbsolutePath();

        }
        // Must run after path is set, because the target File is built from path and the guessed
        // name.
        Loadfileimage();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
       setwallpapernow=false;
                // When the file is missing, each press advances the ad counter and starts a
                // download; when it exists, only a toast is shown.
                if(file!=null){
                    if (!file.exists()) {

                  try {
                      // The counter persists across launches; when it reaches 3 it resets to 0,
                      // and the interstitial shows only if already loaded. Stored 2 gives a count of 3,
                      // which resets and shows the ad.
                      mPrefs.edit().putInt("tag",++mDownloadCount).commit();

                      if(mDownloadCount>=3){
                          mPrefs.edit().putInt("tag",0).commit();
                          mDownloadCount=0;

                          if(mInterstitialAd.isLoaded()){
                              mInterstitialAd.show();
                          }
                      }
                  //download
                      downloader(imageurl);

                               progressBar.setVisibility(View.VISIBLE);
                        Toast.makeText(ZImage.this, "Starting Download...", Toast.LENGTH_SHORT).show();

            }catch (NullPointerException ef){
                progressBar.setVisibility(View.INVISIBLE);
            }catch (Exception d){
                        progressBar.setVisibility(View.INVISIBLE);
            }

                }else {
                        Toast.makeText(ZImage.this, "Wallpaper Already Downloaded", Toast.LENGTH_SHORT).show();
                         }
                }else{
                    try {
                        downloader(imageurl);
                        progressBar.setVisibility(View.VISIBLE);

                        Toast.makeText(ZImage.this, "Starting Download...", Toast.LENGTH_SHORT).show();

                    }catch (Exception dt){
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                        Toast.makeText(ZImage.this, "Starting Download...", Toast.LENGTH_SHORT).show();

                }

            }

        });
        // Clicks are delivered only after onCreate returns, so list and mgr are ready before any
        // button can reach downloader.
        list = new ArrayList<Long>();
        mgr=(DownloadManager)getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        // The receiver gets every completed download on the device, not just this app's; it
        // filters by querying refid.
        registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE ));
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_PAUSED|
                DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|
                DownloadManager.STATUS_SUCCESSFUL);

          // If the file is missing, sets setwallpapernow and downloads, and the receiver opens the
          // chooser later; if it exists, the chooser opens at once with the local file.
          setwallpaper.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  if(file!=null) {
                      if (!file.exists()) {
                          setwallpapernow = true;
                          try {
                              downloader(imageurl);
                              Toast.makeText(ZImage.this, "Starting Download...", Toast.LENGTH_SHORT).show();
                              progressBar.setVisibility(View.VISIBLE);

                          } catch (Exception dt) {
                              progressBar.setVisibility(View.INVISIBLE);

                          }
                      }else {
                          try {
                              Uri fileri=Uri.fromFile(file);
                                Intent intent= new  Intent(Intent.ACTION_ATTACH_DATA);
                             intent.setDataAndType(fileri,"image/jpg");
                             intent.putExtra("mimeType","image/jpg");
                             intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                  startActivityForResult(Intent.createChooser(intent,"Set As"), 200);
                              }catch (Exception dt) {
                              progressBar.setVisibility(View.INVISIBLE);
                              Toast.makeText(getApplicationContext(),"Error \n Refresh and try again",Toast.LENGTH_SHORT).show();
                          }
                      }
                  }
              }
          });
        //start ads
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial once the current one is closed.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Only the first result, write storage, is checked.
            // The folder is made again here because the mkdir in onCreate may run
            // before the user answers the asynchronous permission dialog.
            case MY_PERMISSIONS_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    File folder2 = new File("/storage/emulated/0/Instawall");
                    if (!folder2.exists()) {
                        folder2.mkdir();
                    }
                }
                break;

            default:
                break;

        }
    }

  /**
   * guessFileName gets no Content-Disposition and no MIME type, so the name comes from the URL
   * alone; with a found file, a second Glide load into the same view replaces the preview request
   * with the local copy.
   */
  private void Loadfileimage(){
        name=URLUtil.guessFileName(imageurl,null,null);

      type= MimeTypeMap.getFileExtensionFromUrl(imageurl);
      file= new File( path+ "/" + name);
      if(file!=null){
          if(file.exists()) {
              progressBar.setVisibility(View.INVISIBLE);

              Glide.with(this)
                      .load(file)

                      .into(imageView);
          }

      }
  }
    /**
     * The destination is a file Uri in the chosen folder under the guessed name, so a finished
     * download lands exactly where Loadfileimage later looks for it.
     */
    private void downloader(String imageurl) {
        try {
            Uri uri = Uri.parse(imageurl);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                 // On KitKat and older, kitkatpath and path hold the same folder.
                 destination = Uri.fromFile(new File(kitkatpath, name));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                destination = Uri.fromFile(new File(path, name));
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("Instawall");
            request.setDestinationUri(destination);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.allowScanningByMediaScanner();
            // enqueue returns at once; completion is reported later through
            // ACTION_DOWNLOAD_COMPLETE to onComplete.
            refid = mgr.enqueue(request);
            list.add(refid);
        }catch (Exception sf){
            // The callers' catches hide the spinner and skip the "Starting Download..." toast.
            throw sf;
        }
    }

    /**
     * Runs on the main thread, so it can touch views directly; it acts only on successful or
     * failed status, and other states fall through to closing the cursor.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver()
    {
        public void onReceive(Context ctxt, Intent intent)
        {

            String action = intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                //use a query to check the download
                DownloadManager.Query q = new DownloadManager.Query();
                // Filters by refid, so any completed download triggers a status check of the
                // latest one this screen enqueued.
                q.setFilterById(refid);
                Cursor c = mgr.query(q);
                // An empty cursor, for example for a download removed from the manager, skips
                // straight to closing it.
                if(c.moveToFirst()){

                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if(DownloadManager.STATUS_SUCCESSFUL == status){
                        progressBar.setVisibility(View.INVISIBLE);

                        Toast.makeText(getApplicationContext(),"Wallaper download completed!!! \n check in Instawall folder",Toast.LENGTH_SHORT).show();
                        ShareURi=c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Glide.with(getApplicationContext())
                                .load(ShareURi)
                                .into(imageView);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                   // The flag is cleared only after the chooser starts, so an exception leaves it
                   // set and a later completion tries again.
                   if(setwallpapernow){
                       try{
                           Uri filewall=Uri.parse(ShareURi);
                           Intent intent1= new  Intent(Intent.ACTION_ATTACH_DATA);
                           intent1.setDataAndType(filewall,"image/jpg");
                           intent1.putExtra("mimeType","image/jpg");
                           intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                           startActivityForResult(Intent.createChooser(intent1,"Set As"), 200);
                          setwallpapernow=false;

                   }catch (Exception m){
                           Toast.makeText(ZImage.this, "Error can't set Wallaper \n Try again", Toast.LENGTH_SHORT).show();

                         }
                   }
                     }else if(DownloadManager.STATUS_FAILED == status){
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(ZImage.this, "Retry", Toast.LENGTH_SHORT).show();
                    }

                }
                c.close();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate so the receiver does not outlive the
        // activity.
        unregisterReceiver(onComplete);
        super.onDestroy();
    }


}
