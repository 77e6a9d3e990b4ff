/*
 * Activity showing two highscore pages in a ViewFlipper: an individual page with four category
 * leaders, the user's contributed energy and medal counts, and a team list whose header shows the
 * leading country's flag. onCreate binds the views and picks the starting page from an intent
 * boolean, and onResume starts an AsyncTask for the page being shown. Each task fetches data on a
 * background thread and writes it into activity fields. Then, on the UI thread, it dismisses its
 * progress dialog, flips the page if needed and refreshes the views. mShowingIndividual tracks the
 * visible page, while mDataLoaded and mFacebookId decide whether the individual page reloads on
 * resume.
 */
package com.norratia.android.poc.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.FacebookHelper;
import com.norratia.android.poc.highscore.HighscoreClient;
import com.norratia.android.poc.highscore.TeamHighscoreAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both toggle buttons and the eight category views; onClick
 * dispatches on the view id.
 */
public class Highscore extends ListActivity implements OnClickListener
{
    
    public static final String TAG = "Highscore";
    
    /**
     * Advanced with showNext whenever mShowingIndividual changes, so that flag must always match
     * the child on screen.
     */
    private ViewFlipper mViewFlipper;
    Button mBtnIndividual;
    Button mBtnTeam;
    
    /*
     * Main highscore
     */
    TextView mTxtContributed;
    TextView mTxtGold;
    TextView mTxtSilver;
    TextView mTxtBronze;
    
    TextView mLblEnergy;
    TextView mTxtEnergy;
    TextView mLblLongestCheer;
    TextView mTxtLongestCheer;
    TextView mLblBiggestFan;
    TextView mTxtBiggestFan;
    TextView mLblMostEnergetic;
    TextView mTxtMostEnergetic;
    /**
     * Whole watt-seconds: either the server's totalenergy truncated to int, or the locally stored
     * generated_energy float when there is no user, no server total or a failed load.
     */
    private int mContributedEnergy;
    /**
     * The four leader names start empty so updateViews can run before any load has succeeded.
     */
    private String mGeneratedEnergy = "";
    private String mLongestCheer = "";
    private String mBiggestFan = "";
    private String mMostEnergetic = "";
    /**
     * Recounted from the server's medal array on each successful load for a logged-in user;
     * otherwise they keep their current values.
     */
    private int mGold = 0;
    private int mSilver = 0;
    private int mBronze = 0;
    
    /*
     * Team highscore
     */
    private View mHeaderView;
    private ImageView mHeaderImage;
    private TeamHighscoreAdapter mTeamAdapter;
    
    /**
     * Set true only after a successful main load; onResume skips refetching while it holds and the
     * user is unchanged.
     */
    boolean mDataLoaded = false;
    /**
     * Id used for the last main load, 0 when nobody is logged in; onResume compares it with the
     * current login to detect a user switch.
     */
    private long mFacebookId = 0;
    
    boolean mShowingIndividual = true;
    
    /** The latest loads, whose dialogs close with the screen */
    private MainHighscoreTask mMainTask;
    private TeamHighscoreTask mTeamTask;
    
    private Animation fadeIn;
    
    /**
     * Replaced as a whole by the team task; starts as an empty array so the adapter never begins
     * from null.
     */
    private JSONArray mTeamArray;
    
    public static final String KEY_ENERGY = "key_energy";
    public static final String KEY_POSITION = "key_position";
    public static final String KEY_COUNTRY = "key_country";
    
    @Override
    /** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Requests a 32-bit RGBA window surface before the content view is set.
        window.setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.highscore);
        
        mViewFlipper = (ViewFlipper)findViewById(R.id.view_switcher);

        mBtnIndividual = (Button)findViewById(R.id.btn_individual);
        mBtnTeam = (Button)findViewById(R.id.btn_team);
        mBtnIndividual.setOnClickListener(this);
        mBtnTeam.setOnClickListener(this);

        mTxtContributed = (TextView)findViewById(R.id.lbl_wattseconds);
        mTxtGold = (TextView)findViewById(R.id.txt_gold_medals);
        mTxtSilver = (TextView)findViewById(R.id.txt_silver_medals);
        mTxtBronze = (TextView)findViewById(R.id.txt_bronze_medals);

        mLblEnergy = (TextView)findViewById(R.id.lbl_generated_energy);
        mLblEnergy.setOnClickListener(this);
        mTxtEnergy = (TextView)findViewById(R.id.txt_generated_energy);
        mTxtEnergy.setOnClickListener(this);
        mLblLongestCheer = (TextView)findViewById(R.id.lbl_longest_cheering);
        mLblLongestCheer.setOnClickListener(this);
        mTxtLongestCheer = (TextView)findViewById(R.id.txt_longest_cheering);
        mTxtLongestCheer.setOnClickListener(this);
        mLblBiggestFan = (TextView)findViewById(R.id.lbl_biggest_fan);
        mLblBiggestFan.setOnClickListener(this);
        mTxtBiggestFan = (TextView)findViewById(R.id.txt_biggest_fan);
        mTxtBiggestFan.setOnClickListener(this);
        mLblMostEnergetic = (TextView)findViewById(R.id.lbl_most_energetic);
        mLblMostEnergetic.setOnClickListener(this);
        mTxtMostEnergetic = (TextView)findViewById(R.id.txt_most_energetic);
        mTxtMostEnergetic.setOnClickListener(this);
        
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        
        
        mTeamArray = new JSONArray();
        
        // The header is added before updateListView calls setListAdapter, because older ListView
        // versions reject addHeaderView once an adapter is set.
        mHeaderView = getLayoutInflater().inflate(R.layout.highscore_team_list_header, null);
        mHeaderImage = (ImageView)mHeaderView.findViewById(R.id.img_team_in_lead);
        getListView().setHeaderDividersEnabled(true);
        getListView().addHeaderView(mHeaderView);

                
        mTxtContributed.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Passes the contributed total as a float inside a nested bundle, so 1234 becomes
                // 1234.0.
                Intent intent = new Intent(Highscore.this, EnergyInformation.class);
                Bundle bundle = new Bundle();
                bundle.putFloat("com.norratia.android.poc.energy", mContributedEnergy);
                intent.putExtra("com.norratia.android.poc.extra.bundle", bundle);
                startActivity(intent);
            }

        });
        
        // A true extra opens on the team page; the flipper is advanced once so its child matches
        // the flag, and onResume then loads the team list.
        mShowingIndividual = !getIntent().getBooleanExtra("com.norratia.android.poc.team_highscore", false);
        if(!mShowingIndividual)
        {
            mViewFlipper.showNext();
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The individual page fetches only when nothing has loaded yet or the logged-in user
        // differs from the one last used; the team page refetches on every resume.
        if(mShowingIndividual)
        {
            mBtnIndividual.setEnabled(false);
            mBtnTeam.setEnabled(true);
            if(!mDataLoaded)
            {
                loadMainHighscore();
            }
            else if(mFacebookId != FacebookHelper.getLoggedInUserId(PocApp.getFacebookInstance(this), this))
            {
                // Counts are cleared before reloading for a new user, so a failed reload cannot
                // show the previous user's medals.
                mContributedEnergy = 0;
                mGold = 0;
                mSilver = 0;
                mBronze = 0;
                loadMainHighscore();
            }
        }
        else
        {
            mBtnTeam.setEnabled(false);
            mBtnIndividual.setEnabled(true);
            loadTeamHighscore();
            
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A load still running must not leave its dialog on the closed screen
        if(mMainTask != null)
        {
            // mLoadingDialog is assigned in onPreExecute, which execute runs on the UI thread
            // before returning, so it is set whenever the task field is.
            mMainTask.mLoadingDialog.dismiss();
        }
        if(mTeamTask != null)
        {
            // Dismissing this dialog also fires its OnDismissListener, which cancels the task.
            mTeamTask.mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }
    
    public void updateViews()
    {
        // Only the four leader names fade in; the counts below change without animation.
        mTxtEnergy.setText(mGeneratedEnergy);
        mTxtBiggestFan.setText(mBiggestFan);
        mTxtLongestCheer.setText(mLongestCheer);
        mTxtMostEnergetic.setText(mMostEnergetic);
        
        mTxtEnergy.startAnimation(fadeIn);
        mTxtBiggestFan.startAnimation(fadeIn);
        mTxtLongestCheer.startAnimation(fadeIn);
        mTxtMostEnergetic.startAnimation(fadeIn);
       
        // Formats the values, for example 1234 as "1234 Ws" and two gold medals as "x 2".
        mTxtContributed.setText(mContributedEnergy+ " Ws");
        mTxtGold.setText("x "+mGold);
        mTxtSilver.setText("x "+mSilver);
        mTxtBronze.setText("x "+mBronze);
    }
    
    public void updateListView()
    {
        // A new adapter is built over the current array on each call.
        mTeamAdapter = new TeamHighscoreAdapter(this, R.layout.highscore_team_list_item, mTeamArray);
        try
        {
            // The first entry is the leader; its country name maps through PocApp.getCountryMap to
            // an index in the flags array. On an empty array getJSONObject(0) throws, the header
            // image stays as it was, and the list is still set.
            String team = mTeamArray.getJSONObject(0).getString("country");
            TypedArray flags = getResources().obtainTypedArray(R.array.flags);
            Drawable flag = flags.getDrawable(PocApp.getCountryMap()
                            .get(team));
            // A TypedArray must be recycled after use, and the drawable is read before that.
            flags.recycle();
            mHeaderImage.setImageDrawable(flag);
        }
        catch (JSONException e)
        {
         
        }

        
        setListAdapter(mTeamAdapter);
    }
    
    public void loadMainHighscore()
    {
        // An AsyncTask instance can execute only once, so each load creates a new one and the
        // field keeps the latest for onDestroy.
        mMainTask = new MainHighscoreTask();
        mMainTask.execute();
    }
    
    public void loadTeamHighscore()
    {
        mTeamTask = new TeamHighscoreTask();
        mTeamTask.execute();
    }

    @Override
    public void onClick(View v)
    {
        // The toggle buttons disable the button for the page being loaded, but the page flips only
        // when the task finishes.
        switch(v.getId())
        {
            //main
            case R.id.btn_individual:
                mBtnTeam.setEnabled(true);
                mBtnIndividual.setEnabled(false);
                loadMainHighscore();
                break;
                
            case R.id.btn_team:
                mBtnTeam.setEnabled(false);
                mBtnIndividual.setEnabled(true);
                loadTeamHighscore();
                break;
                
            case R.id.lbl_generated_energy:
            case R.id.txt_generated_energy:
                Intent intent1 = new Intent(this, HighscoreIndividual.class);
                // Category types: 1 generated energy, 2 longest cheering, 3 biggest fan, 4 most
                // energetic.
                intent1.putExtra("com.norratia.android.poc.extra.highscore_type", 1);
                startActivity(intent1);
                break;
                
            case R.id.lbl_longest_cheering:
            case R.id.txt_longest_cheering:
                Intent intent2 = new Intent(this, HighscoreIndividual.class);
                intent2.putExtra("com.norratia.android.poc.extra.highscore_type", 2);
                startActivity(intent2);
                break;
                
            case R.id.lbl_biggest_fan:
            case R.id.txt_biggest_fan:
                Intent intent3 = new Intent(this, HighscoreIndividual.class);
                intent3.putExtra("com.norratia.android.poc.extra.highscore_type", 3);
                startActivity(intent3);
                break;
                
            case R.id.lbl_most_energetic:
            case R.id.txt_most_energetic:
                Intent intent4 = new Intent(this, HighscoreIndividual.class);
                intent4.putExtra("com.norratia.android.poc.extra.highscore_type", 4);
                startActivity(intent4);
                break;

            default:
                //nop
        }
    }
    
    
    /*
     * Main menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the settings item is handled here; any other item goes to the superclass.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.menu_settings:
                Intent intent = new Intent(this, Settings.class);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Loads the individual page: leader names, and either the server total with medal counts or
     * the stored local total.
     */
    class MainHighscoreTask extends AsyncTask<Void, Void, Boolean>
    {

        PocProgressDialog mLoadingDialog;
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mLoadingDialog = PocProgressDialog.show(Highscore.this, getString(R.string.loading_highscore));
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // The login is looked up on the background thread and the id is kept for the check
                // in onResume.
                mFacebookId = FacebookHelper.getLoggedInUserId(PocApp.getFacebookInstance(Highscore.this), Highscore.this);
                JSONObject response = HighscoreClient.getMainHighscore(mFacebookId);
                
                JSONObject longestCheeringJSON = response.getJSONObject("longestCheering");
                JSONObject biggestFanJSON = response.getJSONObject("biggestFan");
                JSONObject mostEnergeticJSON = response.getJSONObject("mostEnergetic");
                JSONObject mostGeneratedEnergyJSON = response.getJSONObject("mostGeneratedEnergy");
                // Each category object carries its winner's facebookid, and all four names are
                // fetched in one call; names comes back indexed in the same order as the id array.
                long longestCheering = longestCheeringJSON.getLong("facebookid");
                long biggestFan = biggestFanJSON.getLong("facebookid");
                long mostEnergetic = mostEnergeticJSON.getLong("facebookid");
                long mostGeneratedEnergy = mostGeneratedEnergyJSON.getLong("facebookid");
                
                String[] names = FacebookHelper.getFacebookNames(new long[]{longestCheering, biggestFan, mostEnergetic, mostGeneratedEnergy});
                // A null names result fails the whole load and leaves the four name fields as they
                // were.
                if(names == null)
                {
                    return false;
                }
                mLongestCheer = PocApp.formatName(names[0]);
                mBiggestFan = PocApp.formatName(names[1]);
                mMostEnergetic = PocApp.formatName(names[2]);
                mGeneratedEnergy = PocApp.formatName(names[3]);
                
                // org.json returns null from names() for an empty object, so a user without a
                // server total falls back to the stored local energy, and the medal counts are
                // left untouched.
                if(mFacebookId == 0 || response.getJSONObject("myTotalEnergy").names() == null)
                {
                    float f = getSharedPreferences(
                            "com.norratia.android.poc.preferences", 0).getFloat(
                            "generated_energy", 0);
                    mContributedEnergy = (int) f;
                }
                else
                {
                    JSONArray medalsArray = response.getJSONArray("medal");
                    int size = medalsArray.length();
                    // The counts are reset before counting so repeated loads don't add up; for
                    // example gold, bronze, gold gives 2, 0, 1, and any other category value is
                    // ignored.
                    mGold = 0;
                    mSilver = 0;
                    mBronze = 0;
                    for(int i = 0; i < size; i++)
                    {
                        String category = medalsArray.getJSONObject(i).getString("category");
                        if(category.equals("gold"))
                        {
                            mGold++;
                        }
                        else if(category.equals("silver"))
                        {
                            mSilver++;
                        }
                        else if(category.equals("bronze"))
                        {
                            mBronze++;
                        }
                    }
                    
                    JSONObject totalEnergyObject = response.getJSONObject("myTotalEnergy");
                    // The double total is truncated, so 12.9 becomes 12.
                    mContributedEnergy = (int) totalEnergyObject.getDouble("totalenergy");
                }
                
            }
            catch (Exception e)
            {
                // Any exception, including a missing key, fails the load; fields assigned before
                // it keep their new values.
                Log.v(TAG, "Could not get highscore.");
                return false;
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if(mLoadingDialog != null)
            {
                mLoadingDialog.dismiss();
            }

            // The page flips to the individual view whether or not the load succeeded.
            if(!mShowingIndividual)
            {
                mViewFlipper.showNext();
                mShowingIndividual = true;
            }
            
            // On failure mDataLoaded is cleared, so the next onResume fetches again. Meanwhile
            // the stored local total is shown.
            if(!result)
            {
                // Clearing the flag makes the next onResume fetch again, while the stored local
                // total is shown meanwhile.
                mDataLoaded = false;
                Toast.makeText(Highscore.this, getString(R.string.error_highscore), Toast.LENGTH_LONG).show();
                float f = getSharedPreferences(
                        "com.norratia.android.poc.preferences", 0).getFloat(
                        "generated_energy", 0);
                mContributedEnergy = (int) f;
            }
            else
            {
                mDataLoaded = true;
            }
            // Runs on both paths, so a failure still shows the fallback total and any names
            // already held.
            updateViews();
        }
    }
    
    /**
     * Loads the team list. Dismissing its dialog cancels the task, and a cancelled AsyncTask runs
     * onCancelled instead of onPostExecute, so a dismissed load neither flips the page nor fills
     * the list.
     */
    class TeamHighscoreTask extends AsyncTask<Void, Void, Boolean> implements OnDismissListener
    {

        PocProgressDialog mLoadingDialog;
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mLoadingDialog = PocProgressDialog.show(Highscore.this,
                    getString(R.string.loading_highscore));
            mLoadingDialog.setOnDismissListener(this);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // A null result from the client counts as failure and falls through to return
                // false.
                mTeamArray = HighscoreClient.getTeamHighscore();

                if (mTeamArray != null)
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                Log.v(TAG, "Could not get highscore.");
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // This dismiss also calls onDismiss, but cancel has no effect on a task that has
            // already finished.
            mLoadingDialog.dismiss();

            // Switches to the team page whatever the result, keeping the flag in step with the
            // flipper.
            if (mShowingIndividual)
            {
                mViewFlipper.showNext();
                mShowingIndividual = false;
            }

            if (!result)
            {
                Toast.makeText(Highscore.this,
                        getString(R.string.error_highscore), Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                // The list and header are rebuilt only when mTeamArray holds a fresh, non-null
                // result.
                updateListView();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Passing true also interrupts the background thread if the fetch is still running.
            cancel(true);
        }
    }
}
